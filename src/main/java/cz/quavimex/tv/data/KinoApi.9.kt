package cz.quavimex.tv.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

class KinoApi(
    private val baseUrl: String,
    private val accounts: AccountStore,
    private val onAccountSignedOut: () -> Unit,
    private val client: HttpClient,
) : StreamLinkSource, HeartbeatSink {

    private companion object

    /** Jedna výsledkové stránka jednoho katalogového řádku — `GET /catalog/rows/{key}`. */
    suspend fun rowPage(key: String, page: Int = 1, pageSize: Int = 60): HomeRowPage {
        val token = accounts.accessToken()
        var resp = try {
            client.get("$baseUrl/catalog/rows/$key") {
                auth(this, token)
                parameter("page", page)
                parameter("pageSize", pageSize)
            }
        } catch (e: Throwable) {
            // A KinoError raised while building or sending the request keeps its own type instead
            // of being wrapped as Network.
            if (e is KinoError) throw e
            throw KinoError.Network("Server nedostupný: ${e.message}", e)
        }
        if (resp.status == HttpStatusCode.Unauthorized) {
            // The refresh is given the token that was actually rejected.
            if (refreshAccessToken(token)) {
                // Retry once with the refreshed token; any failure here is reported as a network error.
                resp = try {
                    val fresh = accounts.accessToken()
                    client.get("$baseUrl/catalog/rows/$key") {
                        auth(this, fresh)
                        parameter("page", page)
                        parameter("pageSize", pageSize)
                    }
                } catch (e: Throwable) {
                    throw KinoError.Network("Server nedostupný: ${e.message}", e)
                }
            } else {
                // When there is no active account, nothing is removed, but the sign-out callback
                // still runs before Unauthorized is thrown.
                accounts.active()?.let { accounts.remove(it.userId) }
                onAccountSignedOut()
                throw KinoError.Unauthorized()
            }
        }
        // A second 401 after the retry is not refreshed again and falls through to fail(resp).
        if (resp.status.isSuccess()) {
            return try {
                resp.body<HomeRowPage>()
            } catch (e: Throwable) {
                throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
            }
        }
        fail(resp)
    }

}
