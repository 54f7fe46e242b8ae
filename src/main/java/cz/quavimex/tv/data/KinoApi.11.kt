package cz.quavimex.tv.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json

/**
 * The mobile API client ([StreamLinkSource], [HeartbeatSink]). On 401 it refreshes the access token
 * once and retries; if the refresh fails the active account is removed and the user is signed out.
 */
class KinoApi(
    private val baseUrl: String,
    private val accounts: AccountStore,
    private val onAccountSignedOut: () -> Unit,
    private val client: HttpClient = defaultClient(),
) : StreamLinkSource, HeartbeatSink {
    /** One page of titles from the chart [key]. */
    @Throws(KinoError.Network::class, KinoError.Unauthorized::class, KinoError.Unexpected::class)
    suspend fun chart(key: String, pageSize: Int = 60): TitleSummaryPage {
        val token = accounts.accessToken()
        val response =
            try {
                client.get("$baseUrl/catalog/charts/$key") {
                    auth(token)
                    parameter("pageSize", pageSize)
                }
            } catch (e: Throwable) {
                // Errors that are already KinoError pass through as they are, so they are not
                // rewrapped as Network.
                if (e is KinoError) throw e
                throw KinoError.Network("Server nedostupný: ${e.message}", e)
            }
        if (response.status == HttpStatusCode.Unauthorized) {
            // A failed refresh means the session is gone: drop the account and sign out.
            if (!refreshAccessToken(token)) {
                // The account is removed only if one is active, but the sign-out callback fires
                // either way.
                accounts.active()?.let { accounts.remove(it.userId) }
                onAccountSignedOut()
                throw KinoError.Unauthorized()
            }
            val retried =
                try {
                    // The token read before the first request is the one the server refused, so it
                    // is read again after the refresh.
                    val freshToken = accounts.accessToken()
                    client.get("$baseUrl/catalog/charts/$key") {
                        auth(freshToken)
                        parameter("pageSize", pageSize)
                    }
                } catch (e: Throwable) {
                    throw KinoError.Network("Server nedostupný: ${e.message}", e)
                }
            if (retried.status.isSuccess()) {
                return try {
                    retried.body<TitleSummaryPage>()
                } catch (e: Throwable) {
                    throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
                }
            }
            // A retry that fails, even with another 401, goes to fail. The token is refreshed only
            // once per call.
            fail(retried)
        }
        if (response.status.isSuccess()) {
            return try {
                response.body<TitleSummaryPage>()
            } catch (e: Throwable) {
                throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
            }
        }
        fail(response)
    }

    private companion object {
        @OptIn(ExperimentalSerializationApi::class)
        private val json =
            Json {
                // Fields the server adds later are skipped instead of failing the decode.
                ignoreUnknownKeys = true
                // Missing nullable fields decode as null, and null properties are left out when
                // encoding.
                explicitNulls = false
                encodeDefaults = true
            }

        private fun defaultClient(): HttpClient =
            HttpClient(OkHttp) {
                install(ContentNegotiation) { json(json) }
                install(HttpTimeout) {
                    // This plugin never cuts a request off; only the engine's own timeouts apply.
                    requestTimeoutMillis = HttpTimeout.INFINITE_TIMEOUT_MS
                }
            }
    }
}
