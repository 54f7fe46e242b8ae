package cz.quavimex.tv.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

class KinoApi(
    private val baseUrl: String,
    private val accounts: AccountStore,
    private val onAccountSignedOut: () -> Unit,
    private val client: HttpClient,
) : StreamLinkSource, HeartbeatSink {

    private companion object

    // Posts an IMDb id to the catalog; on 401 refreshes the access token once and retries,
    // otherwise signs the active account out.
    suspend fun addTitle(imdbId: String): ImportResult {
        suspend fun post(token: String): HttpResponse = client.post("$baseUrl/catalog/titles") {
            auth(token)
            setBody(ImportTitleRequest(imdbId))
        }

        val import = "Odpověď serveru nešla přečíst"

        val token = accounts.accessToken()
        val firstTry = try {
            post(token)
        } catch (error: Throwable) {
            // A KinoError thrown inside post passes through unchanged; any other failure is
            // wrapped as Network, so callers only handle KinoError.
            throw (error as? KinoError) ?: KinoError.Network("Server nedostupný: ${error.message}", error)
        }
        if (firstTry.status != HttpStatusCode.Unauthorized) {
            if (firstTry.status.isSuccess()) return firstTry.readOrThrow(import)
            fail(firstTry)
        }

        if (refreshAccessToken(token)) {
            val retry = try {
                // Read the token again, because refreshAccessToken returns only a Boolean and the
                // token that just failed must not be reused.
                post(accounts.accessToken())
            } catch (error: Throwable) {
                throw KinoError.Network("Server nedostupný: ${error.message}", error)
            }
            if (retry.status.isSuccess()) return retry.readOrThrow(import)
            fail(retry)
        }
        // A failed refresh signs the active account out.
        accounts.active()?.let { accounts.remove(it.userId) }
        onAccountSignedOut()
        throw KinoError.Unauthorized()
    }
}

/**
 * Any body decoding failure becomes Unexpected carrying the caller's context text.
 */
private suspend inline fun <reified T : Any> HttpResponse.readOrThrow(context: String): T =
    try {
        body<T>()
    } catch (error: Throwable) {
        throw KinoError.Unexpected("$context", error)
    }
