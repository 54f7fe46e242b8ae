package cz.quavimex.tv.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

/**
 * HTTP klient aplikace.
 *
 * - Na 401 obnoví token přes [refreshAccessToken]. Pokud i to selže, účet
 *   z úložiště smaže a zavolá [onAccountSignedOut].
 */
class KinoApi(
    private val baseUrl: String,
    private val accounts: AccountStore,
    private val onAccountSignedOut: () -> Unit,
    private val client: HttpClient,
) : StreamLinkSource, HeartbeatSink {

    private companion object

    suspend fun home(): HomeResponse {
        val token = accounts.accessToken()
        val response = try {
            client.get("$baseUrl/catalog/home") { auth(token) }
        } catch (e: Throwable) {
            // Errors already typed as KinoError pass through unchanged; anything else becomes
            // Network.
            if (e is KinoError) throw e
            throw KinoError.Network("Server nedostupný: ${e.message}", e)
        }
        if (response.status == HttpStatusCode.Unauthorized) {
            val refreshed = refreshAccessToken(token)
            if (!refreshed) {
                // Token nešel obnovit — účet se odhlásí.
                accounts.active()?.let { accounts.remove(it.userId) }
                onAccountSignedOut()
                throw KinoError.Unauthorized()
            }
            val retried = try {
                // The token is read again because the refresh replaced the rejected one; reusing
                // `token` would repeat the 401.
                val newToken = accounts.accessToken()
                client.get("$baseUrl/catalog/home") { auth(newToken) }
            } catch (e: Throwable) {
                throw KinoError.Network("Server nedostupný: ${e.message}", e)
            }
            // Only one retry is made: a second 401 goes to fail() instead of another refresh.
            if (!retried.status.isSuccess()) retried.fail()
            return try {
                retried.body<HomeResponse>()
            } catch (e: Throwable) {
                throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
            }
        }
        if (!response.status.isSuccess()) response.fail()
        return try {
            response.body<HomeResponse>()
        } catch (e: Throwable) {
            throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
        }
    }

}
