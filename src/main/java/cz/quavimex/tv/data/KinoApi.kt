package cz.quavimex.tv.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json

import kotlinx.serialization.json.Json

class KinoApi(
    private val baseUrl: String,
    private val accounts: AccountStore,
    engine: HttpClientEngine? = null,
    private val onAccountSignedOut: () -> Unit = {},
) : StreamLinkSource, HeartbeatSink {

    private companion object {
        const val TAG = "KinoApi"
    }

    private val json = Json {
        ignoreUnknownKeys = true
        // Null properties are left out of request bodies, and missing nullable fields decode as
        // null.
        explicitNulls = false
        encodeDefaults = true
    }

    // A supplied engine replaces OkHttp, and both paths share the same configuration.
    private val client = if (engine != null) {
        HttpClient(engine) { configure(json) }
    } else {
        HttpClient(OkHttp) { configure(json) }
    }

    private fun io.ktor.client.HttpClientConfig<*>.configure(json: Json) {
        // Non-2xx responses do not throw here; each call checks the status itself, as startPairing
        // does before reading the body.
        expectSuccess = false
        install(ContentNegotiation) { json(json) }
        install(HttpTimeout) {
            requestTimeoutMillis = 20_000
            connectTimeoutMillis = 10_000
            socketTimeoutMillis = 20_000
        }
        install(HttpRequestRetry) {
            // Errors raised by the API itself are final; only transport failures are retried.
            retryOnExceptionIf(maxRetries = 2) { _, cause -> cause !is KinoError }
            exponentialDelay()
        }
        defaultRequest { contentType(ContentType.Application.Json) }
    }

    // ---- Auth / Device ----

    suspend fun startPairing(deviceName: String): DeviceStartResponse {
        val response: HttpResponse = client.post("$baseUrl/auth/device/start") {
            setBody(DeviceStartRequest(installId = accounts.deviceInstallId(), deviceName = deviceName))
        }
        if (!response.status.isSuccess()) fail(response)
        // A body that cannot be decoded becomes KinoError.Unexpected with the original exception
        // kept as its cause.
        return runCatching { response.body<DeviceStartResponse>() }
            .getOrElse { throw KinoError.Unexpected("Odpověď serveru nešla přečíst", it) }
    }
}
