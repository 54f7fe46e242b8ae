package cz.quavimex.tv.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

class KinoApi(
    /** Base URL of the API; endpoint paths are appended to it. */
    private val baseUrl: String,
    private val accounts: AccountStore,
    /** Volá se po odebrání účtu, když se jeho token nepodařilo obnovit. */
    private val onAccountSignedOut: () -> Unit,
    /** HTTP klient pro všechny požadavky. */
    private val client: HttpClient,
) : StreamLinkSource, HeartbeatSink {

    private companion object

    // ---- catalogue: search ---------------------------------------------------

    /** `GET /catalog/search?q=…&page=…`. Always authorised. */
    suspend fun search(
        query: String,
        page: Int = 1,
    ): TitleSummaryPage {
        // The token is kept so the rejected one can be passed to refreshAccessToken.
        val token = accounts.accessToken()
        val response =
            try {
                client.get("$baseUrl/catalog/search") {
                    auth(token)
                    parameter("q", query)
                    parameter("page", page)
                }
            } catch (e: Throwable) {
                // Errors that are already KinoError pass through unchanged, so only other failures
                // are reported as Network.
                if (e is KinoError) throw e
                throw KinoError.Network("Server nedostupný: ${e.message}", e)
            }
        if (response.status == HttpStatusCode.Unauthorized) {
            // 401: try to refresh the token once and repeat the request; if the refresh
            // fails, drop the active account and let the UI know it was signed out.
            if (refreshAccessToken(token)) {
                val retry =
                    try {
                        // Read again after the refresh, because the token captured earlier was
                        // rejected.
                        val freshToken = accounts.accessToken()
                        client.get("$baseUrl/catalog/search") {
                            auth(freshToken)
                            parameter("q", query)
                            parameter("page", page)
                        }
                    } catch (e: Throwable) {
                        throw KinoError.Network("Server nedostupný: ${e.message}", e)
                    }
                // Only one retry: a second 401 goes to fail() without another refresh.
                if (!retry.status.isSuccess()) retry.fail()
                return try {
                    retry.body<TitleSummaryPage>()
                } catch (e: Throwable) {
                    throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
                }
            }
            // With no active account nothing is removed, but the listener still runs and
            // Unauthorized is thrown.
            accounts.active()?.let { accounts.remove(it.userId) }
            onAccountSignedOut()
            throw KinoError.Unauthorized()
        }
        if (!response.status.isSuccess()) response.fail()
        // Body parsing errors become Unexpected, not Network.
        return try {
            response.body<TitleSummaryPage>()
        } catch (e: Throwable) {
            throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
        }
    }
}
