package cz.quavimex.tv.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

class KinoApi(
  private val baseUrl: String,
  private val accounts: AccountStore,
  /**
   * Voláno, když token vypršel a refresh selhal.
   */
  private val onAccountSignedOut: () -> Unit = {},
  private val client: HttpClient = HttpClient(),
) : StreamLinkSource,
  HeartbeatSink {
  constructor(baseUrl: String, accounts: AccountStore) : this(baseUrl, accounts, onAccountSignedOut = {})

  private companion object

  /**
   * Nastavení účtu ze serveru — `GET /auth/preferences`.
   */
  suspend fun preferences(): AccountPreferences {
    val token = accounts.accessToken()
    val response =
      try {
        client.get("$baseUrl/auth/preferences") { auth(token) }
      } catch (e: Throwable) {
        // Rethrow KinoError as is, so it is not rewrapped as a network error.
        if (e is KinoError) throw e
        throw KinoError.Network("Server nedostupný: ${e.message}", e)
      }
    // Only 401 triggers a token refresh; every other non-success status goes straight to fail.
    if (response.status != HttpStatusCode.Unauthorized) {
      if (response.status.isSuccess()) {
        return try {
          response.body()
        } catch (e: Throwable) {
          throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
        }
      }
      fail(response)
    }
    // Token neplatí: obnovit a zkusit znovu.
    if (refreshAccessToken(token)) {
      val retry =
        try {
          // Read the token again, because the refresh has replaced the one read earlier.
          val newToken = accounts.accessToken()
          client.get("$baseUrl/auth/preferences") { auth(newToken) }
        } catch (e: Throwable) {
          throw KinoError.Network("Server nedostupný: ${e.message}", e)
        }
      // A second 401 is not refreshed again and goes to fail like any other error.
      if (retry.status.isSuccess()) {
        return try {
          retry.body()
        } catch (e: Throwable) {
          throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
        }
      }
      fail(retry)
    }
    // Refresh failed, so remove the active account before notifying and throwing Unauthorized.
    accounts.active()?.let { accounts.remove(it.userId) }
    onAccountSignedOut()
    throw KinoError.Unauthorized()
  }
}
