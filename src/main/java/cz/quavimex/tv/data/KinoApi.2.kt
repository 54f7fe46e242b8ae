package cz.quavimex.tv.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

/**
 * HTTP klient TV aplikace. Přihlášené [Account]y ukládá do [AccountStore].
 */
class KinoApi(
    private val baseUrl: String,
    private val accounts: AccountStore,
    private val client: HttpClient = KinoHttp.client(Http.okHttp, baseUrl),
) : StreamLinkSource, HeartbeatSink {

    private companion object

    /**
     * Dokončí device-code pairing (`POST /auth/device/poll`). Získaný token pair
     * použije k načtení profilu z `/auth/me`, účet uloží do [AccountStore]
     * a vrátí ho. Dokud uživatel pairing nepotvrdí, hází
     * [KinoError.AuthorizationPending].
     */
    suspend fun pollPairing(deviceCode: String): Account {
        val response = client.post("$baseUrl/auth/device/poll") {
            setBody(DevicePollRequest(deviceCode))
        }
        // Only a 400 whose body carries "authorization_pending" means the user has not confirmed
        // yet. Any other 400, or an unreadable body, falls through to the generic failure below.
        if (response.status == HttpStatusCode.BadRequest) {
            val err = runCatching { response.body<ApiErrorBody>() }.getOrNull()
            if (err?.error == "authorization_pending") {
                // The caller gets 5 seconds as the retry delay when the server omits one.
                throw KinoError.AuthorizationPending(retryAfterSeconds = err.retryAfterSeconds ?: 5)
            }
        }
        if (!response.status.isSuccess()) response.fail()
        val pair: TokenPair = try {
            response.body<TokenPair>()
        } catch (e: Throwable) {
            throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
        }
        val me = run {
            val response = client.get("$baseUrl/auth/me") { auth(pair.accessToken) }
            if (!response.status.isSuccess()) response.fail()
            try {
                response.body<Me>()
            } catch (e: Throwable) {
                throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
            }
        }
        val account = Account(
            userId = me.id,
            displayName = me.displayName?.takeIf { it.isNotBlank() } ?: me.email,
            accessToken = pair.accessToken,
            refreshToken = pair.refreshToken,
        )
        // The account is stored only after both the poll and `/auth/me` succeed, so a failed
        // profile load saves nothing.
        accounts.add(account)
        return account
    }

}
