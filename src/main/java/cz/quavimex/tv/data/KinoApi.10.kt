package cz.quavimex.tv.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

class KinoApi(
    private val baseUrl: String,
    private val accounts: AccountStore,
    private val onAccountSignedOut: () -> Unit,
    private val client: HttpClient,
) : StreamLinkSource, HeartbeatSink {

    private companion object

    // Loads the chart tags. On 401 it refreshes the token once and retries;
    // if the refresh fails, the active account is removed and signed out.
    suspend fun charts(): ChartTagPage = run {
        val token = accounts.accessToken()
        val response = try {
            client.get("$baseUrl/catalog/charts") { auth(token) }
        } catch (e: Throwable) {
            // KinoError is rethrown unchanged so a typed error is not rewrapped as a network
            // error.
            if (e is KinoError) throw e
            throw KinoError.Network("Server nedostupný: ${e.message}", e)
        }

        val finalResponse = if (response.status == HttpStatusCode.Unauthorized) {
            if (!refreshAccessToken(token)) {
                accounts.active()?.let { accounts.remove(it.userId) }
                onAccountSignedOut()
                throw KinoError.Unauthorized()
            }
            try {
                // Re-read the token after the refresh, because the local token is the one the
                // server just rejected.
                val refreshed = accounts.accessToken()
                client.get("$baseUrl/catalog/charts") { auth(refreshed) }
            } catch (e: Throwable) {
                throw KinoError.Network("Server nedostupný: ${e.message}", e)
            }
        } else {
            response
        }

        // A second 401 after the retry is not refreshed again; it fails here like any other
        // status.
        if (!finalResponse.status.isSuccess()) finalResponse.fail()
        try {
            finalResponse.body<ChartTagPage>()
        } catch (e: Throwable) {
            // A body that cannot be decoded becomes Unexpected, not Network.
            throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
        }
    }

}
