package cz.quavimex.tv.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

class KinoApi(
    private val baseUrl: String,
    private val accounts: AccountStore,
    /** Zavolá se, když sessionu nepomůže ani refresh a account je pryč. */
    private val onAccountSignedOut: () -> Unit,
    private val client: HttpClient,
) : StreamLinkSource, HeartbeatSink {

    private companion object

    /**
     * Loads the stream sources of a title. A rejected access token is refreshed once and the
     * request repeated; if the refresh fails, the active account is removed and signed out.
     */
    suspend fun sources(
        imdbId: String,
        season: Int? = null,
        episode: Int? = null,
        refresh: Boolean = false,
    ): SourcesResponse {
        var accessToken = accounts.accessToken()
        // Limits the loop to one repeat: the refresh path sets this flag, so a second 401 goes to
        // fail() instead of refreshing again.
        var retried = false
        while (true) {
            val response = try {
                // Reads the token again because the refresh replaced the stored one; reusing the
                // earlier value would send the rejected token a second time.
                if (retried) accessToken = accounts.accessToken()
                client.get {
                    url("$baseUrl/catalog/titles/$imdbId/sources")
                    auth(accessToken)
                    season?.let { parameter("season", it) }
                    episode?.let { parameter("episode", it) }
                    if (refresh) parameter("refresh", true)
                }
            } catch (e: KinoError) {
                // The repeated request reports every failure as a network error.
                if (retried) throw KinoError.Network("Server nedostupný: ${e.message}", e)
                // On the first attempt a KinoError passes through unchanged; only unknown failures
                // become network errors.
                throw e
            } catch (e: Throwable) {
                throw KinoError.Network("Server nedostupný: ${e.message}", e)
            }
            if (!retried && response.status == HttpStatusCode.Unauthorized) {
                // Přístupový token byl odmítnut, ale relace mohla být pořád platná —
                // zkus ji jednou obnovit a požadavek zopakovat. Jen když ani refresh
                // nepomůže, účet určitě není přihlášený a uživateli nezbývá než se
                // přihlásit znovu.
                if (refreshAccessToken(accessToken)) {
                    retried = true
                    continue
                }
                // Signs out only after the refresh has failed, never on the first 401 alone.
                accounts.active()?.let { accounts.remove(it.userId) }
                onAccountSignedOut()
                throw KinoError.Unauthorized()
            }
            if (response.status.isSuccess()) {
                // A successful status with an unreadable body is reported as unexpected, not as a
                // network failure.
                return try {
                    response.body()
                } catch (e: Throwable) {
                    throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
                }
            }
            response.fail()
        }
    }
}
