package cz.quavimex.tv.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

class KinoApi(
    private val baseUrl: String,
    private val accounts: AccountStore,
    private val onAccountSignedOut: () -> Unit,
    private val client: HttpClient,
) : StreamLinkSource, HeartbeatSink {

    private companion object

    // Loads a page of the trending catalogue. A 401 answer triggers one token refresh and retry;
    // when the refresh fails, the active account is removed and signed out.
    suspend fun trending(
        page: Int,
        pageSize: Int,
        sort: String?,
        genre: String?,
        type: String?,
        country: String?,
    ): TitleSummaryPage {
        // The token is read once, so the refresh below receives exactly the token that drew the
        // 401.
        val token = accounts.accessToken()
        val response = try {
            client.get("$baseUrl/catalog/trending") {
                auth(token)
                parameter("page", page)
                parameter("pageSize", pageSize)
                sort?.let { parameter("sort", it) }
                genre?.let { parameter("genre", it) }
                type?.let { parameter("type", it) }
                country?.let { parameter("country", it) }
            }
        } catch (e: Throwable) {
            // KinoError passes through unwrapped so its own kind is kept rather than being
            // reported as Network.
            if (e is KinoError) throw e
            throw KinoError.Network("Server nedostupný: ${e.message}", e)
        }
        if (response.status == HttpStatusCode.Unauthorized) {
            // Only one refresh and retry per call; a second 401 goes to fail instead of refreshing
            // again.
            if (refreshAccessToken(token)) {
                val retried = try {
                    // The token is read again because the refresh has replaced the stored one.
                    val newToken = accounts.accessToken()
                    client.get("$baseUrl/catalog/trending") {
                        auth(newToken)
                        parameter("page", page)
                        parameter("pageSize", pageSize)
                        sort?.let { parameter("sort", it) }
                        genre?.let { parameter("genre", it) }
                        type?.let { parameter("type", it) }
                        country?.let { parameter("country", it) }
                    }
                } catch (e: Throwable) {
                    throw KinoError.Network("Server nedostupný: ${e.message}", e)
                }
                if (retried.status.isSuccess()) {
                    return try {
                        retried.body<TitleSummaryPage>()
                    } catch (e: Throwable) {
                        throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
                    }
                }
                // fail returns Nothing, since the function has no return after it, so a failed
                // retry ends here and never reaches the sign-out below.
                fail(retried)
            }
            // With no active account, nothing is removed, yet the sign-out callback still runs.
            accounts.active()?.let { accounts.remove(it.userId) }
            onAccountSignedOut()
            throw KinoError.Unauthorized()
        }
        if (response.status.isSuccess()) {
            return try {
                response.body<TitleSummaryPage>()
            } catch (e: Throwable) {
                throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
            }
        }
        fail(response)
    }

}
