package cz.quavimex.tv.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

// This file shows part of the class KinoApi: the heartbeat request, its retry after an
// unauthorized response and the error mapping. Other members live in other parts.
// Members used here, declared in other parts:
//   private fun HttpRequestBuilder.auth(token: String)
//   suspend fun refreshAccessToken(previousAccessToken: String): Boolean
//   private suspend fun HttpResponse.fail(): Nothing
//   suspend fun progress(pageSize: Int = 20, imdbId: String? = null, includeFinished: Boolean = false): ProgressPage
class KinoApi(
    private val baseUrl: String,
    private val accounts: AccountStore,
    private val onAccountSignedOut: () -> Unit,
    private val client: HttpClient,
) : StreamLinkSource, HeartbeatSink {

    /**
     * Posílá dávku heartbeatů najednou. Při odpovědi `401` obnoví token a pošle dávku znovu;
     * když obnova selže, odebere aktivní účet, zavolá `onAccountSignedOut` a vyhodí
     * [KinoError.Unauthorized].
     */
    override suspend fun heartbeat(beats: List<Heartbeat>): HeartbeatResponse {
        // This token is kept so that refreshAccessToken receives the exact token the server
        // rejected.
        val accessToken = accounts.accessToken()

        val response = try {
            client.post("$baseUrl/playback/heartbeat") {
                auth(accessToken)
                setBody(HeartbeatBatch(beats))
            }
        } catch (e: Throwable) {
            // KinoError raised while building the request passes through unchanged instead of
            // becoming a Network error.
            if (e is KinoError) throw e
            throw KinoError.Network("Server nedostupný: ${e.message}", e)
        }

        when {
            // A 401 skips both branches and falls through to the refresh below.
            response.status == HttpStatusCode.Unauthorized -> Unit

            response.status.isSuccess() -> return try {
                response.body<HeartbeatResponse>()
            } catch (e: Throwable) {
                throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
            }

            else -> response.fail()
        }

        // Po 401 obnoví token a dávku pošle znovu
        val refreshed = refreshAccessToken(accessToken)
        if (refreshed) {
            val retry = try {
                // The token is read again because the refresh is expected to have stored a new
                // one.
                val token = accounts.accessToken()
                client.post("$baseUrl/playback/heartbeat") {
                    auth(token)
                    setBody(HeartbeatBatch(beats))
                }
            } catch (e: Throwable) {
                throw KinoError.Network("Server nedostupný: ${e.message}", e)
            }

            if (retry.status.isSuccess()) {
                return try {
                    retry.body<HeartbeatResponse>()
                } catch (e: Throwable) {
                    throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
                }
            }
            // There is only one retry: a second 401 goes to fail() and does not sign the account
            // out.
            retry.fail()
        }

        // Obnova selhala: aktivní účet se odhlásí
        accounts.active()?.let { accounts.remove(it.userId) }

        // Runs only after the active account has been removed.
        onAccountSignedOut()
        throw KinoError.Unauthorized()
    }

    private companion object
}
