package cz.quavimex.tv.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

class KinoApi(
    private val baseUrl: String,
    private val accounts: AccountStore,
    private val onAccountSignedOut: () -> Unit,
    private val client: HttpClient,
) : StreamLinkSource, HeartbeatSink {

    private companion object

    // Searches the catalog. An expired access token is refreshed once and the
    // request retried; a rejected refresh signs the active account out.
    suspend fun discover(query: String, limit: Int): DiscoverResponse {
        suspend fun send(token: String): HttpResponse =
            client.get(baseUrl + "/catalog/discover") {
                auth(token)
                parameter("q", query)
                parameter("limit", limit)
            }

        // The token that was sent is kept and handed to the refresh, so the refresh is tied to the
        // exact token the server rejected.
        val tokenAtCall = accounts.accessToken()
        var response = try {
            send(tokenAtCall)
        } catch (e: Throwable) {
            // A KinoError raised while sending passes through unwrapped.
            if (e is KinoError) throw e
            throw KinoError.Network("Server nedostupný: ${e.message}", e)
        }
        if (response.status == HttpStatusCode.Unauthorized) {
            if (!refreshAccessToken(tokenAtCall)) {
                // Refresh token rejected -> force sign-out.
                accounts.active()?.let { accounts.remove(it.userId) }
                // Runs even when no account was active.
                onAccountSignedOut()
                throw KinoError.Unauthorized()
            }
            response = try {
                // The token is read again so the retry uses the refreshed one; a second 401 is not
                // retried and falls through to the status check.
                send(accounts.accessToken())
            } catch (e: Throwable) {
                throw KinoError.Network("Server nedostupný: ${e.message}", e)
            }
        }

        if (!response.status.isSuccess()) response.fail()
        return try {
            response.body<DiscoverResponse>()
        } catch (e: Throwable) {
            throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
        }
    }

}
