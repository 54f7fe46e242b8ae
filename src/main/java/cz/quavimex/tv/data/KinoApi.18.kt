package cz.quavimex.tv.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

// Members used here, declared elsewhere in this class:
//   private fun HttpRequestBuilder.auth(token: String)
//   suspend fun refreshAccessToken(previousAccessToken: String): Boolean
//   private suspend fun HttpResponse.fail(): Nothing
class KinoApi(
  private val baseUrl: String,
  private val accounts: AccountStore,
  private val onAccountSignedOut: () -> Unit,
  private val client: HttpClient,
) : StreamLinkSource, HeartbeatSink {

  private companion object

  /**
   * Loads the episodes of one season. When the server answers Unauthorized, the access token is
   * refreshed and the request retried once; if the refresh fails, the active account is signed out.
   */
  suspend fun episodes(imdbId: String, season: Int): List<Episode> {
    val token = accounts.accessToken()
    val response = try {
      client.prepareGet { url("$baseUrl/catalog/titles/$imdbId/seasons/$season"); auth(token) }.execute()
    } catch (e: Throwable) {
      // A KinoError passes through unchanged; only other failures are wrapped as Network.
      if (e is KinoError) throw e
      throw KinoError.Network("Server nedostupný: ${e.message}", e)
    }
    if (response.status != HttpStatusCode.Unauthorized) {
      if (!response.status.isSuccess()) response.fail()
      return try {
        response.body<List<Episode>>()
      } catch (e: Throwable) {
        throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
      }
    }
    if (refreshAccessToken(token)) {
      val retried = try {
        // Read again, because token still holds the value the server rejected.
        val freshToken = accounts.accessToken()
        client.prepareGet { url("$baseUrl/catalog/titles/$imdbId/seasons/$season"); auth(freshToken) }.execute()
      } catch (e: Throwable) {
        throw KinoError.Network("Server nedostupný: ${e.message}", e)
      }
      // A second Unauthorized is not refreshed again; it goes to fail() like other error statuses,
      // so there is at most one retry.
      if (!retried.status.isSuccess()) retried.fail()
      return try {
        retried.body<List<Episode>>()
      } catch (e: Throwable) {
        throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
      }
    }
    // Reached only when the refresh fails. Any active account is removed before the callback runs
    // and Unauthorized is thrown.
    val account = accounts.active(); if (account != null) accounts.remove(account.userId)
    onAccountSignedOut()
    throw KinoError.Unauthorized()
  }

}
