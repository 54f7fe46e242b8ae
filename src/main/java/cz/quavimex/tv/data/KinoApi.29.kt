package cz.quavimex.tv.data

import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

class KinoApi(
    private val baseUrl: String,
    private val accounts: AccountStore,
    private val onAccountSignedOut: () -> Unit,
    private val client: HttpClient,
) : StreamLinkSource, HeartbeatSink {
    // ---- Autorizované požadavky --------------------------------------------------

    private fun HttpRequestBuilder.auth(token: String?) {
        // With a null token the request goes out with no Authorization header.
        if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
    }

    /**
     * Pošle autorizovaný požadavek — kdykoli to jde, s access tokenem. Na 401 zkusí
     * token obnovit a požadavek zopakuje právě jednou. Selže-li obnova, účet je pryč:
     * smaže se, o závěru se dá vědět přes [onAccountSignedOut]
     * a volající dostane [KinoError.Unauthorized].
     */
    private suspend inline fun <reified T> authorized(request: (token: String?) -> HttpResponse): T {
        // The token is read before the request so that the refresh lock can tell whether another
        // caller has already rotated it since then.
        val tokenUsed = accounts.accessToken()
        val response =
            try {
                request(tokenUsed)
            } catch (cause: Throwable) {
                // A KinoError thrown inside the request lambda passes through unchanged. Any other
                // failure becomes Network.
                throw if (cause is KinoError) cause else KinoError.Network("Server nedostupný: ${cause.message}", cause)
            }
        // Any status other than 401 is final. A failure status goes to fail, and there is no
        // refresh.
        if (response.status != HttpStatusCode.Unauthorized) {
            if (!response.status.isSuccess()) fail(response)
            return try {
                response.body<T>()
            } catch (cause: Throwable) {
                throw KinoError.Unexpected("Odpověď serveru nešla přečíst", cause)
            }
        }
        // If refresh fails, the active account is removed and the callback fires before
        // Unauthorized is thrown without a message.
        if (!refreshAccessToken(tokenUsed)) {
            accounts.active()?.let { accounts.remove(it.userId, null) }
            onAccountSignedOut()
            throw KinoError.Unauthorized()
        }
        val retried =
            try {
                // The token is read again because a successful refresh has stored a new one. There
                // is only one retry: a second 401 goes to fail and does not sign the account out.
                request(accounts.accessToken())
            } catch (cause: Throwable) {
                throw KinoError.Network("Server nedostupný: ${cause.message}", cause)
            }
        if (!retried.status.isSuccess()) fail(retried)
        return try {
            retried.body<T>()
        } catch (cause: Throwable) {
            throw KinoError.Unexpected("Odpověď serveru nešla přečíst", cause)
        }
    }

    /** Autorizovaný požadavek, jehož odpověď se nečte. */
    private suspend fun authorizedUnit(request: (token: String?) -> HttpResponse) {
        val tokenUsed = accounts.accessToken()
        val response =
            try {
                request(tokenUsed)
            } catch (cause: Throwable) {
                throw if (cause is KinoError) cause else KinoError.Network("Server nedostupný: ${cause.message}", cause)
            }
        if (response.status.isSuccess()) return
        if (response.status != HttpStatusCode.Unauthorized) fail(response)
        if (!refreshAccessToken(tokenUsed)) {
            accounts.active()?.let { accounts.remove(it.userId, null) }
            onAccountSignedOut()
            throw KinoError.Unauthorized()
        }
        val retried =
            try {
                request(accounts.accessToken())
            } catch (cause: Throwable) {
                throw KinoError.Network("Server nedostupný: ${cause.message}", cause)
            }
        if (!retried.status.isSuccess()) fail(retried)
    }

    /**
     * Obnoví access token přes refresh token aktivního účtu. Běží pod zámkem
     * [AccountStore.withRefreshLock], který dostane [previousAccessToken]; dá-li zámek
     * najevo, že obnova už proběhla, nic se neposílá. Vrátí `true`, když nová dvojice
     * tokenů je uložená (nebo obnova už proběhla).
     */
    suspend fun refreshAccessToken(previousAccessToken: String?): Boolean =
        accounts.withRefreshLock(previousAccessToken) { alreadyRotated ->
            if (alreadyRotated) return@withRefreshLock true

            // With no active account the result is false, and the caller still calls
            // onAccountSignedOut.
            val account = accounts.active() ?: return@withRefreshLock false
            val refreshToken = account.refreshToken
            val response =
                try {
                    client.post("$baseUrl/auth/refresh") {
                        setBody(RefreshRequest(refreshToken))
                    }
                } catch (cause: Throwable) {
                    // A network failure counts as a failed refresh, so the caller removes the
                    // account.
                    return@withRefreshLock false
                }
            if (!response.status.isSuccess()) {
                Log.w("KinoApi", "Obnova tokenu selhala: ${response.status}")
                return@withRefreshLock false
            }
            // A TokenPair that fails to decode is thrown out of here as is, not returned as false.
            accounts.saveTokens(
                account.userId,
                response.body<TokenPair>(),
            )
            true
        }

    private suspend inline fun <reified T> decode(response: HttpResponse): T {
        if (!response.status.isSuccess()) fail(response)
        return try {
            response.body()
        } catch (cause: Throwable) {
            throw KinoError.Unexpected("Odpověď serveru nešla přečíst", cause)
        }
    }

    /**
     * When the error body cannot be read, the status decides. For example, a bare 503 becomes
     * Upstream("Server vrátil 503", null).
     */
    private suspend fun fail(response: HttpResponse): Nothing {
        val body =
            try {
                response.body<ApiErrorBody>()
            } catch (_: Throwable) {
                null
            }
        val message = body?.message ?: "Server vrátil ${response.status.value}"
        throw when (body?.error) {
            "quota_exceeded" -> KinoError.QuotaExceeded(message, body.retryAfterSeconds)
            "rate_limited" -> KinoError.RateLimited(message, body.retryAfterSeconds)
            "unauthorized" -> KinoError.Unauthorized(message)
            "no_sources" -> KinoError.NoSources(message)
            "not_found" -> KinoError.NotFound(message)
            "upstream_unavailable" -> KinoError.Upstream(message, body.retryAfterSeconds)
            // Bez známého kódu chyby v těle rozhoduje HTTP status.
            else ->
                when (response.status.value) {
                    401 -> KinoError.Unauthorized(message)
                    404 -> KinoError.NotFound(message)
                    // A 429 status still becomes RateLimited even without a known error code in
                    // the body.
                    429 -> KinoError.RateLimited(message, body?.retryAfterSeconds)
                    in 500..599 -> KinoError.Upstream(message, body?.retryAfterSeconds)
                    else -> KinoError.Unexpected(message)
                }
        }
    }

    /** Uvolní spojení klienta. */
    fun close() = client.close()

    private companion object
}
