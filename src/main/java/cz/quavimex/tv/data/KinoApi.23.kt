package cz.quavimex.tv.data

import io.ktor.client.HttpClient
import io.ktor.client.request.delete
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

    /** Zapomene server-side progress titulu. */
    suspend fun forgetProgress(imdbId: String) {
        // Keeps the token that was actually sent, so the refresh is tied to this request's token
        // rather than whatever is stored later.
        val sentToken = accounts.accessToken()
        val first: HttpResponse =
            try {
                client.delete("$baseUrl/playback/progress/$imdbId") { auth(sentToken) }
            } catch (e: KinoError) {
                throw e
            } catch (e: Throwable) {
                throw KinoError.Network("Server nedostupný: ${e.message}", e)
            }
        if (first.status.isSuccess()) return
        // Only 401 leads to a refresh and retry; every other failure status goes to fail().
        if (first.status != HttpStatusCode.Unauthorized) first.fail()
        if (refreshAccessToken(sentToken)) {
            val retried =
                try {
                    // Reads the token again so the retry uses the refreshed one.
                    client.delete("$baseUrl/playback/progress/$imdbId") { auth(accounts.accessToken()) }
                } catch (e: Throwable) {
                    throw KinoError.Network("Server nedostupný: ${e.message}", e)
                }
            if (retried.status.isSuccess()) return
            retried.fail()
        }
        // Refresh token je také neplatný — aktivní účet se odebere a odhlásí.
        accounts.active()?.let { accounts.remove(it.userId) }
        onAccountSignedOut()
        throw KinoError.Unauthorized()
    }
}
