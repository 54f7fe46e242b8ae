package cz.quavimex.tv.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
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

    // ---- Progress -----------------------------------------------------------------

    suspend fun progress(
        pageSize: Int,
        imdbId: String?,
        includeFinished: Boolean,
    ): ProgressPage {
        // A local function, so the retry rebuilds the whole request with whatever token it is
        // given.
        suspend fun call(token: String): HttpResponse =
            client.get {
                url("$baseUrl/playback/progress")
                auth(token)
                parameter("pageSize", pageSize)
                if (imdbId != null) parameter("imdbId", imdbId)
                // False is never sent; the parameter is simply left out.
                if (includeFinished) parameter("includeFinished", true)
            }
        val token = accounts.accessToken()
        var response = try {
            call(token)
        } catch (e: KinoError) {
            // Errors already typed as KinoError pass through unchanged, so the generic catch below
            // does not rewrap them as Network.
            throw e
        } catch (e: Throwable) {
            throw KinoError.Network("Server nedostupný: ${e.message}", e)
        }
        // Only one retry happens: a second 401 falls through to fail().
        if (response.status == HttpStatusCode.Unauthorized) {
            if (refreshAccessToken(token)) {
                // The retry reads the access token stored by the refresh.
                response = try {
                    call(accounts.accessToken())
                } catch (e: Throwable) {
                    throw KinoError.Network("Server nedostupný: ${e.message}", e)
                }
            } else {
                // Refresh rejected → the session is genuinely gone.
                accounts.active()?.let { accounts.remove(it.userId) }
                // Runs after the active account is removed and before Unauthorized is thrown.
                onAccountSignedOut()
                throw KinoError.Unauthorized()
            }
        }
        return if (response.status.isSuccess()) {
            try {
                response.body()
            } catch (e: Throwable) {
                throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
            }
        } else {
            response.fail()
        }
    }
}
