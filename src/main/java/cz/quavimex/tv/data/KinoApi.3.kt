package cz.quavimex.tv.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.isSuccess

class KinoApi(
    private val baseUrl: String,
    private val accounts: AccountStore,
    private val client: HttpClient,
) : StreamLinkSource, HeartbeatSink {

    /**
     * Log the account out on the server, then drop the local account. The server call is
     * best-effort: the local account is removed whether or not it succeeds.
     */
    suspend fun signOut(userId: String) {
        // An unknown userId returns here, so no logout request is sent and nothing is removed.
        // With duplicate ids, only the first match's refresh token is sent.
        val account = accounts.accounts().firstOrNull { it.userId == userId } ?: return
        runCatching {
            // The response status is never read, so an error status still leads to removal.
            client.post("$baseUrl/auth/logout") { setBody(RefreshRequest(account.refreshToken)) }
        }
        accounts.remove(userId)
    }

    /** Make the given account the active one. */
    suspend fun switchTo(userId: String) {
        accounts.switchTo(userId)
    }

    /**
     * The latest published Android build, or null when the response is not successful or when
     * the call fails.
     */
    suspend fun latestRelease(): AndroidRelease? = runCatching {
        val response = client.get("$baseUrl/app/android")
        if (response.status.isSuccess()) response.body<AndroidRelease>() else null
    }.getOrNull()

    private companion object
}
