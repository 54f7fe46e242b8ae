package cz.quavimex.tv.data

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

public class KinoApi(
    private val baseUrl: String,
    private val accounts: AccountStore,
    private val onAccountSignedOut: () -> Unit,
    engine: HttpClientEngine? = null,
) : StreamLinkSource, HeartbeatSink {

    private val client: HttpClient =
        if (engine != null) HttpClient(engine, configure) else HttpClient(configure)

    private companion object {
        private val configure:
            HttpClientConfig<*>.() -> Unit = {
                install(ContentNegotiation) {
                    // Unknown response fields are skipped; a missing nullable field is read as
                    // null.
                    json(Json { ignoreUnknownKeys = true; explicitNulls = false })
                }
            }
    }

    /** The user's favorites as a `TitleSummaryPage`, requested with `?pageSize=…`.
     *  On an unauthorized answer the access token is refreshed and the request is
     *  sent once more; if the refresh fails, the active account is signed out. */
    public suspend fun favorites(pageSize: Int): TitleSummaryPage {
        val token = accounts.accessToken()
        val response = try {
            client.get("$baseUrl/catalog/favorites") {
                auth(token)
                parameter("pageSize", pageSize)
            }
        } catch (ce: KinoError) {
            throw ce
        } catch (t: Throwable) {
            throw KinoError.Network("Server nedostupný: ${t.message}", t)
        }

        if (response.status == HttpStatusCode.Unauthorized) {
            if (refreshAccessToken(token)) {
                val retried = try {
                    // Read again so the retry carries the token stored by the refresh, not the
                    // rejected one.
                    val newToken = accounts.accessToken()
                    client.get("$baseUrl/catalog/favorites") {
                        auth(newToken)
                        parameter("pageSize", pageSize)
                    }
                } catch (t: Throwable) {
                    throw KinoError.Network("Server nedostupný: ${t.message}", t)
                }
                // This retry happens only once: a second Unauthorized or any other status goes to
                // fail() without another refresh.
                if (retried.status.isSuccess()) {
                    try { return retried.body<TitleSummaryPage>() } catch (t: Throwable) {
                        throw KinoError.Unexpected("Odpověď serveru nešla přečíst", t)
                    }
                }
                retried.fail()
            } else {
                // The active account is removed before the callback runs, so the listener sees it
                // already gone.
                accounts.active()?.let { accounts.remove(it.userId) }
                onAccountSignedOut()
                throw KinoError.Unauthorized()
            }
        }

        if (response.status.isSuccess()) {
            try { return response.body<TitleSummaryPage>() } catch (t: Throwable) {
                throw KinoError.Unexpected("Odpověď serveru nešla přečíst", t)
            }
        }
        // fail() never returns here, since this function must yield a page or throw.
        response.fail()
    }

}
