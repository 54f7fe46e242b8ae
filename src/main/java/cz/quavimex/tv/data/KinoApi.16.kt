package cz.quavimex.tv.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json

/** HTTP klient backendu. */
class KinoApi(
    private val baseUrl: String,
    private val accounts: AccountStore,
    private val onAccountSignedOut: () -> Unit,
) : StreamLinkSource,
    HeartbeatSink {
    private val client =
        HttpClient(Android) {
            install(ContentNegotiation) { json(KinoJson.instance) }
        }

    private companion object

    /**
     * Doporučení pro aktivní účet. Při 401 obnoví token a dotaz zopakuje; když obnova
     * selže, účet odebere a odhlásí.
     */
    suspend fun recommendations(pageSize: Int): List<TitleSummary> {
        val token = accounts.accessToken()
        val response =
            try {
                client.get("$baseUrl/catalog/recommendations") {
                    auth(token)
                    parameter("pageSize", pageSize)
                }
            } catch (e: Throwable) {
                // A KinoError raised while sending passes through unchanged; any other failure
                // becomes Network, keeping its cause.
                if (e is KinoError) throw e
                throw KinoError.Network("Server nedostupný: ${e.message}", e)
            }
        if (response.status == HttpStatusCode.Unauthorized) {
            if (refreshAccessToken(token)) {
                val retry =
                    try {
                        // Read the token again so the retry does not reuse the one the server just
                        // rejected.
                        val refreshedToken = accounts.accessToken()
                        client.get("$baseUrl/catalog/recommendations") {
                            auth(refreshedToken)
                            parameter("pageSize", pageSize)
                        }
                    } catch (e: Throwable) {
                        throw KinoError.Network("Server nedostupný: ${e.message}", e)
                    }
                if (retry.status.isSuccess()) {
                    // A body that cannot be decoded is reported as Unexpected, not Network.
                    return try {
                        retry.body()
                    } catch (e: Throwable) {
                        throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
                    }
                }
                // A failed retry, including another 401, is not refreshed a second time.
                retry.fail()
            }
            // This runs only when the refresh fails. The active account is removed before the
            // listener is notified, and Unauthorized is thrown afterwards.
            accounts.active()?.let { accounts.remove(it.userId) }
            onAccountSignedOut()
            throw KinoError.Unauthorized()
        }
        if (response.status.isSuccess()) {
            return try {
                response.body()
            } catch (e: Throwable) {
                throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
            }
        }
        response.fail()
    }
}
