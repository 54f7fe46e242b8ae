package cz.quavimex.tv.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

class KinoApi(
    private val baseUrl: String,
    private val accounts: AccountStore,
    private val onAccountSignedOut: () -> Unit,
) : StreamLinkSource, HeartbeatSink {

    private val client = HttpClient(OkHttp) {
        install(ContentNegotiation) {
            json(Json {
                ignoreUnknownKeys = true
                explicitNulls = false
            })
        }
        // Non-2xx responses do not throw, so the status is checked by hand and a 401 can trigger a
        // token refresh first.
        expectSuccess = false
    }

    suspend fun genres(): GenreTagPage {
        val token = accounts.accessToken()
        val resp = try {
            client.get("$baseUrl/catalog/genres") { auth(token) }
        } catch (e: Throwable) {
            // A KinoError raised inside the request passes through unchanged instead of being
            // rewrapped as a network error.
            if (e is KinoError) throw e
            throw KinoError.Network("Server nedostupný: ${e.message}", e)
        }
        if (resp.status == HttpStatusCode.Unauthorized) {
            if (refreshAccessToken(token)) {
                // Retry once with the refreshed token.
                val retry = try {
                    // Re-read the token after the refresh, because `token` still holds the
                    // rejected one.
                    val freshToken = accounts.accessToken()
                    client.get("$baseUrl/catalog/genres") { auth(freshToken) }
                } catch (e: Throwable) {
                    throw KinoError.Network("Server nedostupný: ${e.message}", e)
                }
                // Any failure on the retry, including a second 401, goes to fail(), so there is no
                // refresh loop.
                if (!retry.status.isSuccess()) retry.fail()
                return try {
                    retry.body<GenreTagPage>()
                } catch (e: Throwable) {
                    throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
                }
            }
            // The refresh failed, so the active account is dropped and the listener is notified
            // before the error is thrown.
            accounts.active()?.let { accounts.remove(it.userId) }
            onAccountSignedOut()
            throw KinoError.Unauthorized()
        }
        if (!resp.status.isSuccess()) resp.fail()
        return try {
            resp.body<GenreTagPage>()
        } catch (e: Throwable) {
            throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
        }
    }

    private companion object
}
