package cz.quavimex.tv.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json

class KinoApi(
    // Joined with paths that start with "/".
    private val baseUrl: String,
    private val accounts: AccountStore,
    private val onAccountSignedOut: () -> Unit,
) : StreamLinkSource, HeartbeatSink {
    // Status codes are checked by hand, so non-2xx responses must not throw.
    private val client = HttpClient {
        install(ContentNegotiation) { json(Schemas.json) }
        expectSuccess = false
    }

    private companion object

    // Asks the server what to play after the given title or episode. On 401 the token is
    // refreshed once and the request repeated; if the refresh fails, the active account is
    // removed and the user is signed out.
    suspend fun nextUp(imdbId: String, season: Int?, episode: Int?): NextUp {
        val token = accounts.accessToken()
        val response = try {
            client.get("$baseUrl/playback/next-up") {
                auth(token)
                parameter("imdbId", imdbId)
                // A null season or episode is left out of the query, so a movie sends only imdbId.
                season?.let { value -> parameter("season", value) }
                episode?.let { value -> parameter("episode", value) }
            }
        } catch (thrown: Throwable) {
            // A KinoError raised inside the request passes through unchanged, so it is not
            // reported as a network failure.
            if (thrown is KinoError) throw thrown
            throw KinoError.Network("Server nedostupný: ${thrown.message}", thrown)
        }
        // Only 401 triggers a refresh. Other failed statuses go straight to fail().
        if (response.status != HttpStatusCode.Unauthorized) {
            if (response.status.isSuccess()) {
                return try {
                    response.body<NextUp>()
                } catch (thrown: Throwable) {
                    throw KinoError.Unexpected("Odpověď serveru nešla přečíst", thrown)
                }
            }
            response.fail()
        }

        if (!refreshAccessToken(token)) {
            // If no account is active, nothing is removed, but the user is still signed out.
            accounts.active()?.let { account -> accounts.remove(account.userId) }
            onAccountSignedOut()
            throw KinoError.Unauthorized()
        }

        val retried = try {
            // Read again after the refresh so the retry carries the new token, not the rejected
            // one.
            val freshToken = accounts.accessToken()
            client.get("$baseUrl/playback/next-up") {
                auth(freshToken)
                parameter("imdbId", imdbId)
                season?.let { value -> parameter("season", value) }
                episode?.let { value -> parameter("episode", value) }
            }
        } catch (thrown: Throwable) {
            throw KinoError.Network("Server nedostupný: ${thrown.message}", thrown)
        }
        // There is no second refresh. A 401 here falls through to fail() like any other error.
        if (retried.status.isSuccess()) {
            return try {
                retried.body<NextUp>()
            } catch (thrown: Throwable) {
                throw KinoError.Unexpected("Odpověď serveru nešla přečíst", thrown)
            }
        }
        retried.fail()
    }

}
