package cz.quavimex.tv.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class KinoApi(
    private val baseUrl: String,
    private val accounts: AccountStore,
    private val onAccountSignedOut: () -> Unit,
    private val client: HttpClient,
) : StreamLinkSource, HeartbeatSink {

    private companion object

    /**
     * Uloží předvolby účtu na server. Odmítne-li server token, jednou jej obnoví a požadavek
     * zopakuje; nelze-li token obnovit, aktivní účet odhlásí.
     */
    @Throws(KinoError.Network::class, KinoError.Unauthorized::class, KinoError.Unexpected::class)
    suspend fun savePreferences(preferences: AccountPreferences): AccountPreferences {
        val token = accounts.accessToken()
        val response = try {
            client.put("$baseUrl/auth/preferences") {
                auth(token)
                contentType(ContentType.Application.Json)
                setBody(preferences)
            }
        } catch (e: Throwable) {
            // A KinoError is passed on as it is, so it is not reported as a network failure.
            if (e is KinoError) throw e
            throw KinoError.Network("Server nedostupn\u00fd: " + e.message, e)
        }
        // Only a 401 falls through to the token refresh below. Every other failing status ends in
        // fail(), which never returns, because this function must return a value.
        if (response.status != HttpStatusCode.Unauthorized) {
            if (response.status.isSuccess()) {
                return try {
                    response.body<AccountPreferences>()
                } catch (e: Throwable) {
                    throw KinoError.Unexpected("Odpov\u011b\u010f serveru ne\u0161la p\u0159e\u010d\u00edst", e)
                }
            }
            response.fail()
        }

        val refreshed = refreshAccessToken(token)
        if (!refreshed) {
            // Token nejde obnovit: aktivní účet se odebere a aplikace se o odhlášení dozví.
            val account = accounts.active()
            // Even without an active account, the sign-out is still reported and Unauthorized
            // thrown.
            if (account != null) {
                accounts.remove(account.userId)
            }
            onAccountSignedOut()
            throw KinoError.Unauthorized()
        }

        // The request is retried only once. A second 401 goes to fail() without another refresh.
        val retried = try {
            // The token is read again because the refresh updates it in the account store. The old
            // value would be rejected again.
            val newToken = accounts.accessToken()
            client.put("$baseUrl/auth/preferences") {
                auth(newToken)
                contentType(ContentType.Application.Json)
                setBody(preferences)
            }
        } catch (e: Throwable) {
            throw KinoError.Network("Server nedostupn\u00fd: " + e.message, e)
        }
        if (retried.status.isSuccess()) {
            return try {
                retried.body<AccountPreferences>()
            } catch (e: Throwable) {
                throw KinoError.Unexpected("Odpov\u011b\u010f serveru ne\u0161la p\u0159e\u010d\u00edst", e)
            }
        }
        retried.fail()
    }

}
