package cz.quavimex.tv.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

class KinoApi(
    private val baseUrl: String,
    private val accounts: AccountStore,
    private val onAccountSignedOut: () -> Unit,
    private val client: HttpClient,
) : StreamLinkSource, HeartbeatSink {

    private companion object

    // ---- Auth ---------------------------------------------------------------

    /**
     * Fetches the signed-in user. Retries once with a rotated access token on 401;
     * if the token cannot be refreshed, the active account is removed and signed out.
     */
    @Throws(KinoError.Network::class, KinoError.Unauthorized::class, KinoError.Unexpected::class)
    suspend fun me(): Me {
        // A KinoError is rethrown untouched, so only other failures from the request become
        // Network errors.
        suspend fun call(token: String) = try {
            client.request {
                url("$baseUrl/auth/me")
                auth(token)
                method = HttpMethod.Get
            }
        } catch (e: KinoError) { throw e } catch (e: Throwable) {
            throw KinoError.Network("Server nedostupný: ${e.message}", e)
        }

        suspend fun parse(response: HttpResponse): Me = try {
            response.body<Me>()
        } catch (e: Throwable) {
            throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
        }

        val stored = accounts.accessToken()
        val response = call(stored)
        if (response.status == HttpStatusCode.Unauthorized) {
            if (refreshAccessToken(stored)) {
                // The retry wraps every failure, including reading the new token, as a network error.
                val retry = try {
                    // Read again after the refresh instead of reusing stored, so the retry sends
                    // the rotated token.
                    val token = accounts.accessToken()
                    client.request {
                        url("$baseUrl/auth/me")
                        auth(token)
                        method = HttpMethod.Get
                    }
                } catch (e: Throwable) {
                    throw KinoError.Network("Server nedostupný: ${e.message}", e)
                }
                if (retry.status.isSuccess()) return parse(retry)
                // A failed retry, even another 401, is passed to fail rather than starting a
                // second refresh.
                fail(retry)
            }
            // Reached when the refresh fails. With no active account nothing is removed, but the
            // callback still runs.
            accounts.active()?.let { accounts.remove(it.userId) }
            onAccountSignedOut()
            throw KinoError.Unauthorized()
        }
        if (!response.status.isSuccess()) fail(response)
        return parse(response)
    }

}
