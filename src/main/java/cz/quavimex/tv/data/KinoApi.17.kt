package cz.quavimex.tv.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

class KinoApi(
    private val baseUrl: String,
    private val accounts: AccountStore,
    private val onAccountSignedOut: () -> Unit,
    private val client: HttpClient,
) : StreamLinkSource, HeartbeatSink {

    suspend fun titleDetail(imdbId: String): TitleDetail {
        val token = accounts.accessToken()
        val first = try {
            client.get("$baseUrl/catalog/titles/$imdbId") { auth(token) }
        } catch (t: Throwable) {
            // Errors already typed as KinoError pass through unchanged; only other failures are
            // wrapped as Network.
            if (t is KinoError) throw t
            throw KinoError.Network("Server nedostupný: ${t.message}", t)
        }
        // On 401 refresh the token and retry once; if the refresh fails, sign the active account out.
        val response = if (first.status == HttpStatusCode.Unauthorized) {
            if (refreshAccessToken(token)) {
                try {
                    // Reads the token again so the retry sends the refreshed one, not the rejected
                    // one.
                    client.get("$baseUrl/catalog/titles/$imdbId") { auth(accounts.accessToken()) }
                } catch (t: Throwable) {
                    throw KinoError.Network("Server nedostupný: ${t.message}", t)
                }
            } else {
                // With no active account nothing is removed, but the callback still runs and
                // Unauthorized is thrown.
                accounts.active()?.let { accounts.remove(it.userId) }
                onAccountSignedOut()
                throw KinoError.Unauthorized()
            }
        } else {
            first
        }
        // A second 401 after the retry is not retried again; it goes to fail().
        return when {
            response.status.isSuccess() -> try {
                response.body<TitleDetail>()
            } catch (t: Throwable) {
                throw KinoError.Unexpected("Odpověď serveru nešla přečíst", t)
            }
            else -> response.fail()
        }
    }
}
