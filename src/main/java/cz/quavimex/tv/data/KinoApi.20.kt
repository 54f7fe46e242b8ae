package cz.quavimex.tv.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

class KinoApi(
    private val baseUrl: String?,
    private val accounts: AccountStore,
    private val onAccountSignedOut: () -> Unit,
    private val client: HttpClient = httpClient(),
) : StreamLinkSource, HeartbeatSink {

    private companion object

    /** Fetch a stream link, retrying once on an expired access token. */
    override suspend fun streamLink(ident: String, sessionId: String?, renewal: Boolean): StreamLink {
        suspend fun fetch(token: String): HttpResponse =
            client.get("$baseUrl/stream/$ident") {
                auth(this, token)
                parameter("format", "json")
                sessionId?.let { parameter("sessionId", it) }
                if (renewal) parameter("renewal", true)
            }

        // This lookup sits outside the try, so its failures propagate as thrown.
        val token = accounts.accessToken()
        var response = try {
            fetch(token)
        } catch (t: Throwable) {
            // KinoError from the request passes through unchanged. Any other failure becomes a
            // Network error.
            if (t is KinoError) throw t
            throw KinoError.Network("Server nedostupný: ${t.message}", t)
        }
        // Only one retry is made. A second 401 is not checked here and reaches fail below like any
        // other unsuccessful status.
        if (response.status == HttpStatusCode.Unauthorized) {
            // Receives the token the server just rejected.
            if (refreshAccessToken(token)) {
                // Any failure of the retry, including the token lookup, is reported as a network error.
                response = try {
                    fetch(accounts.accessToken())
                } catch (t: Throwable) {
                    throw KinoError.Network("Server nedostupný: ${t.message}", t)
                }
            } else {
                // Couldn't renew the token, so drop the local session.
                accounts.active()?.let { accounts.remove(it.userId) }
                onAccountSignedOut()
                throw KinoError.Unauthorized()
            }
        }
        if (!response.status.isSuccess()) fail(response)

        return try {
            // A successful status whose body cannot be decoded is reported as Unexpected, not
            // Network.
            response.body<StreamLink>()
        } catch (t: Throwable) {
            throw KinoError.Unexpected("Odpověď serveru nešla přečíst", t)
        }
    }

}
