package cz.quavimex.tv.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

class KinoApi(
    private val baseUrl: String,
    private val accounts: AccountStore,
    private val onAccountSignedOut: () -> Unit,
    private val client: HttpClient,
) : StreamLinkSource, HeartbeatSink {

    private companion object

    // Sends the request with the stored access token. On 401 it refreshes the token and
    // retries once; if the refresh fails, the active account is removed and signed out.
    suspend fun person(personId: String): PersonDetail {
        val token = accounts.accessToken()
        val response = try {
            client.get {
                url("$baseUrl/people/$personId")
                auth(token)
            }
        } catch (error: Throwable) {
            // KinoError passes through unchanged so it is not rewrapped as Network; only other
            // failures get the "server unreachable" message.
            if (error is KinoError) throw error
            throw KinoError.Network("Server nedostupný: ${error.message}", error)
        }
        if (response.status != HttpStatusCode.Unauthorized) {
            if (response.status.isSuccess()) {
                return runCatching { response.body<PersonDetail>() }
                    .getOrElse { throw KinoError.Unexpected("Odpověď serveru nešla přečíst", it) }
            }
            // fail cannot return, so non-401 errors never reach the refresh.
            fail(response)
        }
        if (!refreshAccessToken(token)) {
            accounts.active()?.let { accounts.remove(it.userId) }
            // Runs even when no account was active.
            onAccountSignedOut()
            throw KinoError.Unauthorized()
        }
        val retried = try {
            // Read the token again because the refresh replaced the stored one.
            val refreshedToken = accounts.accessToken()
            client.get {
                url("$baseUrl/people/$personId")
                auth(refreshedToken)
            }
        } catch (error: Throwable) {
            throw KinoError.Network("Server nedostupný: ${error.message}", error)
        }
        // A second 401 lands in fail as well, so a request is retried at most once.
        if (retried.status.isSuccess()) {
            return runCatching { retried.body<PersonDetail>() }
                .getOrElse { throw KinoError.Unexpected("Odpověď serveru nešla přečíst", it) }
        }
        fail(retried)
    }
}
