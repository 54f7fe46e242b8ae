package cz.quavimex.tv.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.put
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

/** Kino backend client. Transport failures and unreadable responses reach the caller as [KinoError],
 * never as a raw exception or a plain HTTP status. */
class KinoApi(
    private val baseUrl: String,
    private val accounts: AccountStore,
    private val onAccountSignedOut: () -> Unit,
    private val client: HttpClient,
) : StreamLinkSource, HeartbeatSink {

    private companion object

    /** The user hit favorite on the title screen — mirrors `PUT|DELETE /catalog/titles/{id}/favorite`.
     * A user action with a visible result, so it fails loudly (the caller surfaces the error rather
     * than faking the new state). */
    suspend fun setFavorite(imdbId: String, favorite: Boolean): FavoriteState {
        val token = accounts.accessToken()
        val response: HttpResponse = try {
            val url = "$baseUrl/catalog/titles/$imdbId/favorite"
            if (favorite) {
                client.put(url) { auth(token) }
            } else {
                client.delete(url) { auth(token) }
            }
        } catch (e: Throwable) {
            // A KinoError raised inside the request is passed through as is, so it is not
            // rewrapped as Network.
            if (e is KinoError) throw e
            throw KinoError.Network("Server nedostupný: ${e.message}", e)
        }
        if (response.status == HttpStatusCode.Unauthorized) {
            // One refresh and one retry; a failed refresh signs the active account out.
            val refreshed = refreshAccessToken(token)
            if (!refreshed) {
                // With no active account nothing is removed, but the sign-out callback still runs
                // and Unauthorized is still thrown.
                accounts.active()?.let { accounts.remove(it.userId) }
                onAccountSignedOut()
                throw KinoError.Unauthorized()
            }
            val retried: HttpResponse = try {
                // The token is read again because the refresh replaced the one the server just
                // rejected.
                val freshToken = accounts.accessToken()
                val url = "$baseUrl/catalog/titles/$imdbId/favorite"
                if (favorite) {
                    client.put(url) { auth(freshToken) }
                } else {
                    client.delete(url) { auth(freshToken) }
                }
            } catch (e: Throwable) {
                throw KinoError.Network("Server nedostupný: ${e.message}", e)
            }
            // A second 401 is not refreshed again; like any other non-success status it goes to
            // fail().
            if (!retried.status.isSuccess()) retried.fail()
            return try { retried.body<FavoriteState>() } catch (e: Throwable) {
                throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
            }
        }
        if (!response.status.isSuccess()) response.fail()
        return try { response.body<FavoriteState>() } catch (e: Throwable) {
            throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
        }
    }
}
