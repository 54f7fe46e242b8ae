/*
 * Talks to the TV backend over JSON HTTP for device pairing, the signed-in profile, catalogue
 * browsing, stream links, playback heartbeats and progress, favorites and preferences. The
 * profile, catalogue, playback and preference methods read the stored access token from
 * AccountStore and send it as a Bearer header. On a 401 they pass that same token to
 * refreshAccessToken, which runs under the store's refresh lock, and then repeat the request
 * exactly once with the token the refresh stored. When the refresh fails, the active account is
 * removed and onAccountSignedOut runs before KinoError.Unauthorized is thrown. Transport
 * exceptions become KinoError.Network and bodies that cannot be decoded become
 * KinoError.Unexpected. Every other non-success status goes through fail, which maps the server's
 * error body, or else the status code, to a KinoError subtype.
 */
package cz.quavimex.tv.data

import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.put
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * HTTP klient TV aplikace. Přihlášené [Account]y ukládá do [AccountStore].
 */
class KinoApi(
    private val baseUrl: String,
    private val accounts: AccountStore,
    engine: HttpClientEngine? = null,
    private val onAccountSignedOut: () -> Unit = {},
) : StreamLinkSource, HeartbeatSink {

    // Holds only the log tag used when a token refresh is rejected.
    private companion object {
        const val TAG = "KinoApi"
    }

    // ContentNegotiation uses this for request and response bodies. Unknown response fields are
    // skipped, and a nullable property missing from a response decodes as null. Null properties
    // are left out of request bodies, and properties still at their default values are written
    // anyway.
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }

    // An injected engine replaces OkHttp. Both branches apply the same configure(json), so
    // timeouts, retries, JSON handling and default headers match whichever engine carries the
    // requests.
    private val client = if (engine != null) {
        HttpClient(engine) { configure(json) }
    } else {
        HttpClient(OkHttp) { configure(json) }
    }

    private fun HttpClientConfig<*>.configure(json: Json) {
        // With expectSuccess off, Ktor returns 4xx and 5xx responses instead of throwing. Every
        // method therefore inspects response.status itself and sends failures through fail.
        expectSuccess = false
        install(ContentNegotiation) { json(json) }
        install(HttpTimeout) {
            // Caps a whole request at 20 s and a connection attempt at 10 s. A socket that stays
            // silent for 20 s also ends the request with an exception, which callers turn into
            // KinoError.Network.
            requestTimeoutMillis = 20_000
            connectTimeoutMillis = 10_000
            socketTimeoutMillis = 20_000
        }
        install(HttpRequestRetry) {
            // Errors raised by the API itself are final; only transport failures are retried.
            retryOnExceptionIf(maxRetries = 2) { _, cause -> cause !is KinoError }
            // With maxRetries = 2, a request that keeps throwing a transport exception is
            // attempted at most three times. The attempts are spaced by growing delays, so a call
            // can take noticeably longer than one timeout before it fails.
            exponentialDelay()
        }
        // Every request is marked as JSON so that setBody objects are serialised by
        // ContentNegotiation. GET and DELETE calls carry this header too.
        defaultRequest { contentType(ContentType.Application.Json) }
    }

    // ---- Auth / Device ----

    suspend fun startPairing(deviceName: String): DeviceStartResponse {
        // Starts device-code pairing without an Authorization header. The store's install id and
        // the given device name form the body. A KinoError thrown by the client is rethrown
        // unchanged, and any other throwable becomes KinoError.Network carrying its message.
        val response: HttpResponse = try {
            client.post("$baseUrl/auth/device/start") {
                setBody(DeviceStartRequest(installId = accounts.deviceInstallId(), deviceName = deviceName))
            }
        } catch (e: Throwable) {
            if (e is KinoError) throw e
            throw KinoError.Network("Server nedostupný: ${e.message}", e)
        }
        // Non-2xx answers are mapped by fail. A 2xx whose body does not decode as
        // DeviceStartResponse becomes KinoError.Unexpected.
        if (!response.status.isSuccess()) fail(response)
        return runCatching { response.body<DeviceStartResponse>() }
            .getOrElse { throw KinoError.Unexpected("Odpověď serveru nešla přečíst", it) }
    }

    /**
     * Dokončí device-code pairing (`POST /auth/device/poll`). Získaný token pair
     * použije k načtení profilu z `/auth/me`, účet uloží do [AccountStore]
     * a vrátí ho. Dokud uživatel pairing nepotvrdí, hází
     * [KinoError.AuthorizationPending].
     */
    suspend fun pollPairing(deviceCode: String): Account {
        // The poll is sent with no Authorization header; only the device code from startPairing
        // identifies the request.
        val response = try {
            client.post("$baseUrl/auth/device/poll") {
                setBody(DevicePollRequest(deviceCode))
            }
        } catch (e: Throwable) {
            if (e is KinoError) throw e
            throw KinoError.Network("Server nedostupný: ${e.message}", e)
        }
        // Only a 400 whose error code is authorization_pending means the user has not confirmed
        // yet. Its retryAfterSeconds becomes the polling interval, or 5 when absent. A 400 with
        // another code or an unreadable body falls through to fail.
        if (response.status == HttpStatusCode.BadRequest) {
            val err = runCatching { response.body<ApiErrorBody>() }.getOrNull()
            if (err?.error == "authorization_pending") {
                throw KinoError.AuthorizationPending(intervalSeconds = err.retryAfterSeconds ?: 5)
            }
        }
        if (!response.status.isSuccess()) response.fail()
        // The token pair is not stored yet. It is used directly for the profile call, and the
        // account is saved only after both calls succeed, so any failure here leaves AccountStore
        // unchanged.
        val pair: TokenPair = try {
            response.body<TokenPair>()
        } catch (e: Throwable) {
            throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
        }
        // Calls /auth/me with the freshly issued access token, not with one read from
        // AccountStore. A 401 here is not refreshed; fail maps it.
        val me = run {
            val response = try {
                client.get("$baseUrl/auth/me") { auth(pair.accessToken) }
            } catch (e: Throwable) {
                if (e is KinoError) throw e
                throw KinoError.Network("Server nedostupný: ${e.message}", e)
            }
            if (!response.status.isSuccess()) response.fail()
            try {
                response.body<Me>()
            } catch (e: Throwable) {
                throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
            }
        }
        // The label prefers a non-blank display name. For example, a displayName that is null or "
        // " yields the email instead.
        val account = Account(
            userId = me.id,
            label = me.displayName?.takeIf { it.isNotBlank() } ?: me.email,
            accessToken = pair.accessToken,
            refreshToken = pair.refreshToken,
        )
        // The new account is handed to AccountStore only now, after the token pair and the profile
        // have both been read; the same object is returned to the caller.
        accounts.add(account)
        return account
    }

    /**
     * Log the account out on the server, then drop the local account. The server call is
     * best-effort: the local account is removed whether or not it succeeds.
     */
    suspend fun signOut(userId: String) {
        // An unknown userId returns without any request and without changing the store.
        val account = accounts.accounts().firstOrNull { it.userId == userId } ?: return
        // runCatching discards both transport errors and the response, so a failed or rejected
        // logout never blocks the local removal below. The body carries the account's refresh
        // token, and no Authorization header is set.
        runCatching {
            client.post("$baseUrl/auth/logout") { setBody(RefreshRequest(account.refreshToken)) }
        }
        accounts.remove(userId)
    }

    /** Make the given account the active one. */
    suspend fun switchTo(userId: String) {
        // Delegates entirely to AccountStore. No request is sent and no token is refreshed.
        accounts.switchTo(userId)
    }

    /**
     * The latest published Android build, or null when the response is not successful or when
     * the call fails.
     */
    suspend fun latestRelease(): AndroidRelease? = runCatching {
        // Sent without an Authorization header. runCatching also turns a body that fails to decode
        // into null, so a null result covers both a missing release and any error.
        val response = client.get("$baseUrl/app/android")
        if (response.status.isSuccess()) response.body<AndroidRelease>() else null
    }.getOrNull()

    // ---- Auth ---------------------------------------------------------------

    /**
     * Fetches the signed-in user. Retries once with a rotated access token on 401;
     * if the token cannot be refreshed, the active account is removed and signed out.
     */
    @Throws(KinoError.Network::class, KinoError.Unauthorized::class, KinoError.Unexpected::class)
    suspend fun me(): Me {
        // Local helper for the GET. A KinoError is rethrown as it is, and any other throwable
        // becomes KinoError.Network.
        suspend fun call(token: String?) = try {
            client.request {
                url("$baseUrl/auth/me")
                auth(token)
                method = HttpMethod.Get
            }
        } catch (e: KinoError) { throw e } catch (e: Throwable) {
            throw KinoError.Network("Server nedostupný: ${e.message}", e)
        }

        // Decoding failures of either the first answer or the retry become KinoError.Unexpected.
        suspend fun parse(response: HttpResponse): Me = try {
            response.body<Me>()
        } catch (e: Throwable) {
            throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
        }

        // The token actually sent is kept, because refreshAccessToken hands it to the refresh lock
        // to decide whether a rotation already happened.
        val stored = accounts.accessToken()
        val response = call(stored)
        if (response.status == HttpStatusCode.Unauthorized) {
            // fail returns Nothing, so a retry that is not 2xx throws from here. The sign-out
            // below therefore runs only when refreshAccessToken returned false. A second 401
            // surfaces through fail as Unauthorized without removing the account.
            if (refreshAccessToken(stored)) {
                // The retry wraps every failure, including reading the new token, as a network error.
                val retry = try {
                    val token = accounts.accessToken()
                    client.request {
                        url("$baseUrl/auth/me")
                        auth(token)
                        method = HttpMethod.Get
                    }
                } catch (e: Throwable) {
                    throw KinoError.Network("Server nedostupný: ${e.message}", e)
                }
                if (retry.status.isSuccess()) return parse(retry)
                fail(retry)
            }
            // Removes whichever account is active at this moment, then notifies the listener. The
            // listener runs before the exception reaches the caller.
            accounts.active()?.let { accounts.remove(it.userId) }
            onAccountSignedOut()
            throw KinoError.Unauthorized()
        }
        if (!response.status.isSuccess()) fail(response)
        return parse(response)
    }

    // ---- catalogue: search ---------------------------------------------------

    /** `GET /catalog/search?q=…&page=…`. Always authorised. */
    suspend fun search(
        query: String,
        page: Int = 1,
    ): TitleSummaryPage {
        // This token goes into the first request and, on a 401, into refreshAccessToken, tying the
        // refresh to the token the server rejected.
        val token = accounts.accessToken()
        val response =
            try {
                // q and page are sent as query parameters. page defaults to 1.
                client.get("$baseUrl/catalog/search") {
                    auth(token)
                    parameter("q", query)
                    parameter("page", page)
                }
            } catch (e: Throwable) {
                if (e is KinoError) throw e
                throw KinoError.Network("Server nedostupný: ${e.message}", e)
            }
        if (response.status == HttpStatusCode.Unauthorized) {
            // 401: try to refresh the token once and repeat the request; if the refresh
            // fails, drop the active account and let the UI know it was signed out.
            if (refreshAccessToken(token)) {
                val retry =
                    try {
                        val freshToken = accounts.accessToken()
                        client.get("$baseUrl/catalog/search") {
                            auth(freshToken)
                            parameter("q", query)
                            parameter("page", page)
                        }
                    } catch (e: Throwable) {
                        throw KinoError.Network("Server nedostupný: ${e.message}", e)
                    }
                // A non-2xx retry, including a second 401, is thrown by fail and does not sign
                // out.
                if (!retry.status.isSuccess()) retry.fail()
                return try {
                    retry.body<TitleSummaryPage>()
                } catch (e: Throwable) {
                    throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
                }
            }
            accounts.active()?.let { accounts.remove(it.userId) }
            onAccountSignedOut()
            throw KinoError.Unauthorized()
        }
        // Reached only for non-401 first answers. Failures go to fail, and a 2xx must decode as
        // TitleSummaryPage.
        if (!response.status.isSuccess()) response.fail()
        return try {
            response.body<TitleSummaryPage>()
        } catch (e: Throwable) {
            throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
        }
    }

    // Loads a page of the trending catalogue. A 401 answer triggers one token refresh and retry;
    // when the refresh fails, the active account is removed and signed out.
    suspend fun trending(
        page: Int,
        pageSize: Int,
        sort: String?,
        genre: String?,
        type: String?,
        country: String?,
    ): TitleSummaryPage {
        // Every argument is required, but the four filters are nullable, and a null filter is not
        // sent at all. For example, page=2, pageSize=30, genre="drama" and the rest null produce
        // page=2&pageSize=30&genre=drama.
        val token = accounts.accessToken()
        val response = try {
            client.get("$baseUrl/catalog/trending") {
                auth(token)
                parameter("page", page)
                parameter("pageSize", pageSize)
                sort?.let { parameter("sort", it) }
                genre?.let { parameter("genre", it) }
                type?.let { parameter("type", it) }
                country?.let { parameter("country", it) }
            }
        } catch (e: Throwable) {
            if (e is KinoError) throw e
            throw KinoError.Network("Server nedostupný: ${e.message}", e)
        }
        if (response.status == HttpStatusCode.Unauthorized) {
            if (refreshAccessToken(token)) {
                // The retry rebuilds exactly the same parameters, with the token the refresh
                // stored.
                val retried = try {
                    val newToken = accounts.accessToken()
                    client.get("$baseUrl/catalog/trending") {
                        auth(newToken)
                        parameter("page", page)
                        parameter("pageSize", pageSize)
                        sort?.let { parameter("sort", it) }
                        genre?.let { parameter("genre", it) }
                        type?.let { parameter("type", it) }
                        country?.let { parameter("country", it) }
                    }
                } catch (e: Throwable) {
                    throw KinoError.Network("Server nedostupný: ${e.message}", e)
                }
                if (retried.status.isSuccess()) {
                    return try {
                        retried.body<TitleSummaryPage>()
                    } catch (e: Throwable) {
                        throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
                    }
                }
                // fail returns Nothing, so control reaches the sign-out block below only when
                // refreshAccessToken returned false.
                fail(retried)
            }
            accounts.active()?.let { accounts.remove(it.userId) }
            onAccountSignedOut()
            throw KinoError.Unauthorized()
        }
        if (response.status.isSuccess()) {
            return try {
                response.body<TitleSummaryPage>()
            } catch (e: Throwable) {
                throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
            }
        }
        // Ends the function: fail's Nothing type satisfies the TitleSummaryPage return without a
        // dummy value.
        fail(response)
    }

    // Fetches the genre list with no query parameters. It follows the same one-refresh, one-retry
    // rule as search.
    suspend fun genres(): GenreTagPage {
        val token = accounts.accessToken()
        val resp = try {
            client.get("$baseUrl/catalog/genres") { auth(token) }
        } catch (e: Throwable) {
            if (e is KinoError) throw e
            throw KinoError.Network("Server nedostupný: ${e.message}", e)
        }
        // Only a 401 on the first answer starts the refresh. Any other failure is handled by
        // resp.fail() after this block.
        if (resp.status == HttpStatusCode.Unauthorized) {
            if (refreshAccessToken(token)) {
                // Retry once with the refreshed token.
                val retry = try {
                    val freshToken = accounts.accessToken()
                    client.get("$baseUrl/catalog/genres") { auth(freshToken) }
                } catch (e: Throwable) {
                    throw KinoError.Network("Server nedostupný: ${e.message}", e)
                }
                if (!retry.status.isSuccess()) retry.fail()
                return try {
                    retry.body<GenreTagPage>()
                } catch (e: Throwable) {
                    throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
                }
            }
            accounts.active()?.let { accounts.remove(it.userId) }
            onAccountSignedOut()
            throw KinoError.Unauthorized()
        }
        if (!resp.status.isSuccess()) resp.fail()
        return try {
            resp.body<GenreTagPage>()
        } catch (e: Throwable) {
            throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
        }
    }

    // Same flow as genres, but the failed-refresh branch comes first, so the retry path needs no
    // extra nesting.
    suspend fun home(): HomeResponse {
        val token = accounts.accessToken()
        val response = try {
            client.get("$baseUrl/catalog/home") { auth(token) }
        } catch (e: Throwable) {
            if (e is KinoError) throw e
            throw KinoError.Network("Server nedostupný: ${e.message}", e)
        }
        if (response.status == HttpStatusCode.Unauthorized) {
            // The token that got the 401 is passed on, so the refresh lock can tell whether
            // another caller already replaced it.
            val refreshed = refreshAccessToken(token)
            if (!refreshed) {
                // Token nešel obnovit — účet se odhlásí.
                accounts.active()?.let { accounts.remove(it.userId) }
                onAccountSignedOut()
                throw KinoError.Unauthorized()
            }
            val retried = try {
                val newToken = accounts.accessToken()
                client.get("$baseUrl/catalog/home") { auth(newToken) }
            } catch (e: Throwable) {
                throw KinoError.Network("Server nedostupný: ${e.message}", e)
            }
            if (!retried.status.isSuccess()) retried.fail()
            return try {
                retried.body<HomeResponse>()
            } catch (e: Throwable) {
                throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
            }
        }
        if (!response.status.isSuccess()) response.fail()
        return try {
            response.body<HomeResponse>()
        } catch (e: Throwable) {
            throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
        }
    }

    /** Jedna výsledkové stránka jednoho katalogového řádku — `GET /catalog/rows/{key}`. */
    suspend fun rowPage(key: String, page: Int = 1, pageSize: Int = 60): HomeRowPage {
        // key is inserted into the path as given. page defaults to 1 and pageSize to 60.
        val token = accounts.accessToken()
        // resp is a var so the retried answer flows into the single status check below.
        var resp = try {
            client.get("$baseUrl/catalog/rows/$key") {
                auth(token)
                parameter("page", page)
                parameter("pageSize", pageSize)
            }
        } catch (e: Throwable) {
            if (e is KinoError) throw e
            throw KinoError.Network("Server nedostupný: ${e.message}", e)
        }
        if (resp.status == HttpStatusCode.Unauthorized) {
            if (refreshAccessToken(token)) {
                // Retry once with the refreshed token; any failure here is reported as a network error.
                resp = try {
                    val fresh = accounts.accessToken()
                    client.get("$baseUrl/catalog/rows/$key") {
                        auth(fresh)
                        parameter("page", page)
                        parameter("pageSize", pageSize)
                    }
                } catch (e: Throwable) {
                    throw KinoError.Network("Server nedostupný: ${e.message}", e)
                }
            } else {
                accounts.active()?.let { accounts.remove(it.userId) }
                onAccountSignedOut()
                throw KinoError.Unauthorized()
            }
        }
        // Reached with either the first answer or the one retry. A retried 401 is not refreshed
        // again and goes to fail.
        if (resp.status.isSuccess()) {
            return try {
                resp.body<HomeRowPage>()
            } catch (e: Throwable) {
                throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
            }
        }
        fail(resp)
    }

    // Loads the chart tags. On 401 it refreshes the token once and retries;
    // if the refresh fails, the active account is removed and signed out.
    suspend fun charts(): ChartTagPage = run {
        // Expression body through run: its last expression, the decoding try, is the result.
        val token = accounts.accessToken()
        val response = try {
            client.get("$baseUrl/catalog/charts") { auth(token) }
        } catch (e: Throwable) {
            if (e is KinoError) throw e
            throw KinoError.Network("Server nedostupný: ${e.message}", e)
        }

        // finalResponse is either the first answer or the single retry after a successful refresh.
        // Both are checked and decoded the same way.
        val finalResponse = if (response.status == HttpStatusCode.Unauthorized) {
            if (!refreshAccessToken(token)) {
                accounts.active()?.let { accounts.remove(it.userId) }
                onAccountSignedOut()
                throw KinoError.Unauthorized()
            }
            try {
                val refreshed = accounts.accessToken()
                client.get("$baseUrl/catalog/charts") { auth(refreshed) }
            } catch (e: Throwable) {
                throw KinoError.Network("Server nedostupný: ${e.message}", e)
            }
        } else {
            response
        }

        if (!finalResponse.status.isSuccess()) finalResponse.fail()
        try {
            finalResponse.body<ChartTagPage>()
        } catch (e: Throwable) {
            throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
        }
    }

    /** One page of titles from the chart [key]. */
    @Throws(KinoError.Network::class, KinoError.Unauthorized::class, KinoError.Unexpected::class)
    suspend fun chart(key: String, pageSize: Int = 60): TitleSummaryPage {
        // Only pageSize (default 60) is sent. The chart key becomes a path segment, and no page
        // parameter exists here.
        val token = accounts.accessToken()
        val response =
            try {
                client.get("$baseUrl/catalog/charts/$key") {
                    auth(token)
                    parameter("pageSize", pageSize)
                }
            } catch (e: Throwable) {
                if (e is KinoError) throw e
                throw KinoError.Network("Server nedostupný: ${e.message}", e)
            }
        if (response.status == HttpStatusCode.Unauthorized) {
            // A failed refresh means the session is gone: drop the account and sign out.
            if (!refreshAccessToken(token)) {
                accounts.active()?.let { accounts.remove(it.userId) }
                onAccountSignedOut()
                throw KinoError.Unauthorized()
            }
            // The retry repeats the same path and pageSize with the token the refresh stored.
            val retried =
                try {
                    val freshToken = accounts.accessToken()
                    client.get("$baseUrl/catalog/charts/$key") {
                        auth(freshToken)
                        parameter("pageSize", pageSize)
                    }
                } catch (e: Throwable) {
                    throw KinoError.Network("Server nedostupný: ${e.message}", e)
                }
            if (retried.status.isSuccess()) {
                return try {
                    retried.body<TitleSummaryPage>()
                } catch (e: Throwable) {
                    throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
                }
            }
            fail(retried)
        }
        if (response.status.isSuccess()) {
            return try {
                response.body<TitleSummaryPage>()
            } catch (e: Throwable) {
                throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
            }
        }
        fail(response)
    }

    // Searches the catalog. An expired access token is refreshed once and the
    // request retried; a rejected refresh signs the active account out.
    suspend fun discover(query: String, limit: Int = 20): DiscoverResponse {
        // send only builds and sends the GET with q and limit (default 20). Exception mapping
        // stays at the call sites, so the first attempt and the retry can wrap errors differently.
        suspend fun send(token: String?): HttpResponse =
            client.get(baseUrl + "/catalog/discover") {
                auth(token)
                parameter("q", query)
                parameter("limit", limit)
            }

        // Kept separately from the token used for the retry, because the refresh lock compares
        // against the token that was rejected.
        val tokenAtCall = accounts.accessToken()
        var response = try {
            send(tokenAtCall)
        } catch (e: Throwable) {
            if (e is KinoError) throw e
            throw KinoError.Network("Server nedostupný: ${e.message}", e)
        }
        if (response.status == HttpStatusCode.Unauthorized) {
            if (!refreshAccessToken(tokenAtCall)) {
                // Refresh token rejected -> force sign-out.
                accounts.active()?.let { accounts.remove(it.userId) }
                onAccountSignedOut()
                throw KinoError.Unauthorized()
            }
            // Overwriting response sends the retried answer through the same check below. A second
            // 401 is not refreshed again; it is thrown by fail.
            response = try {
                send(accounts.accessToken())
            } catch (e: Throwable) {
                throw KinoError.Network("Server nedostupný: ${e.message}", e)
            }
        }

        if (!response.status.isSuccess()) response.fail()
        return try {
            response.body<DiscoverResponse>()
        } catch (e: Throwable) {
            throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
        }
    }

    // Posts an IMDb id to the catalog; on 401 refreshes the access token once and retries,
    // otherwise signs the active account out.
    suspend fun addTitle(imdbId: String): ImportResult {
        // POSTs an ImportTitleRequest body. The local function lets the first attempt and the
        // retry send an identical request.
        suspend fun post(token: String?): HttpResponse = client.post("$baseUrl/catalog/titles") {
            auth(token)
            setBody(ImportTitleRequest(imdbId))
        }

        // Used as the KinoError.Unexpected message whenever readOrThrow cannot decode the
        // ImportResult.
        val unreadable = "Odpověď serveru nešla přečíst"

        val token = accounts.accessToken()
        val firstTry = try {
            post(token)
        } catch (error: Throwable) {
            // A KinoError passes through unchanged. Anything else is wrapped as KinoError.Network.
            throw (error as? KinoError) ?: KinoError.Network("Server nedostupný: ${error.message}", error)
        }
        // Every non-401 status ends here through return or fail, so only a 401 reaches the refresh
        // below.
        if (firstTry.status != HttpStatusCode.Unauthorized) {
            if (firstTry.status.isSuccess()) return firstTry.readOrThrow(unreadable)
            fail(firstTry)
        }

        if (refreshAccessToken(token)) {
            val retry = try {
                post(accounts.accessToken())
            } catch (error: Throwable) {
                throw KinoError.Network("Server nedostupný: ${error.message}", error)
            }
            if (retry.status.isSuccess()) return retry.readOrThrow(unreadable)
            // fail never returns, so the sign-out below is reached only when the refresh failed.
            fail(retry)
        }
        accounts.active()?.let { accounts.remove(it.userId) }
        onAccountSignedOut()
        throw KinoError.Unauthorized()
    }

    // Sends the request with the stored access token. On 401 it refreshes the token and
    // retries once; if the refresh fails, the active account is removed and signed out.
    suspend fun person(personId: String): PersonDetail {
        // personId becomes a path segment under /people. The URL is set inside the request builder
        // instead of being passed to get.
        val token = accounts.accessToken()
        val response = try {
            client.get {
                url("$baseUrl/people/$personId")
                auth(token)
            }
        } catch (error: Throwable) {
            if (error is KinoError) throw error
            throw KinoError.Network("Server nedostupný: ${error.message}", error)
        }
        // Non-401 answers finish on this branch: a 2xx is decoded, and anything else is thrown by
        // fail.
        if (response.status != HttpStatusCode.Unauthorized) {
            if (response.status.isSuccess()) {
                return runCatching { response.body<PersonDetail>() }
                    .getOrElse { throw KinoError.Unexpected("Odpověď serveru nešla přečíst", it) }
            }
            fail(response)
        }
        // Only a 401 gets here. The token sent first lets the refresh lock detect a rotation made
        // meanwhile.
        if (!refreshAccessToken(token)) {
            accounts.active()?.let { accounts.remove(it.userId) }
            onAccountSignedOut()
            throw KinoError.Unauthorized()
        }
        val retried = try {
            val refreshedToken = accounts.accessToken()
            client.get {
                url("$baseUrl/people/$personId")
                auth(refreshedToken)
            }
        } catch (error: Throwable) {
            throw KinoError.Network("Server nedostupný: ${error.message}", error)
        }
        if (retried.status.isSuccess()) {
            return runCatching { retried.body<PersonDetail>() }
                .getOrElse { throw KinoError.Unexpected("Odpověď serveru nešla přečíst", it) }
        }
        fail(retried)
    }

    /**
     * Doporučení pro aktivní účet. Při 401 obnoví token a dotaz zopakuje; když obnova
     * selže, účet odebere a odhlásí.
     */
    suspend fun recommendations(pageSize: Int): List<TitleSummary> {
        // The body is decoded straight into List<TitleSummary> through the return type, so the
        // server must answer with a JSON array rather than a page object.
        val token = accounts.accessToken()
        val response =
            try {
                client.get("$baseUrl/catalog/recommendations") {
                    auth(token)
                    parameter("pageSize", pageSize)
                }
            } catch (e: Throwable) {
                if (e is KinoError) throw e
                throw KinoError.Network("Server nedostupný: ${e.message}", e)
            }
        if (response.status == HttpStatusCode.Unauthorized) {
            if (refreshAccessToken(token)) {
                val retry =
                    try {
                        val refreshedToken = accounts.accessToken()
                        client.get("$baseUrl/catalog/recommendations") {
                            auth(refreshedToken)
                            parameter("pageSize", pageSize)
                        }
                    } catch (e: Throwable) {
                        throw KinoError.Network("Server nedostupný: ${e.message}", e)
                    }
                if (retry.status.isSuccess()) {
                    return try {
                        retry.body()
                    } catch (e: Throwable) {
                        throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
                    }
                }
                // retry.fail() throws, so a rejected retry never falls into the sign-out block.
                retry.fail()
            }
            accounts.active()?.let { accounts.remove(it.userId) }
            onAccountSignedOut()
            throw KinoError.Unauthorized()
        }
        if (response.status.isSuccess()) {
            return try {
                response.body()
            } catch (e: Throwable) {
                throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
            }
        }
        response.fail()
    }

    suspend fun titleDetail(imdbId: String): TitleDetail {
        // imdbId becomes a path segment. The first answer is kept in first, so the later when can
        // handle it and the retry alike.
        val token = accounts.accessToken()
        val first = try {
            client.get("$baseUrl/catalog/titles/$imdbId") { auth(token) }
        } catch (t: Throwable) {
            if (t is KinoError) throw t
            throw KinoError.Network("Server nedostupný: ${t.message}", t)
        }
        // On 401 refresh the token and retry once; if the refresh fails, sign the active account out.
        val response = if (first.status == HttpStatusCode.Unauthorized) {
            if (refreshAccessToken(token)) {
                try {
                    // accounts.accessToken() is read inside the try, so a failure there is also
                    // reported as KinoError.Network.
                    client.get("$baseUrl/catalog/titles/$imdbId") { auth(accounts.accessToken()) }
                } catch (t: Throwable) {
                    throw KinoError.Network("Server nedostupný: ${t.message}", t)
                }
            } else {
                accounts.active()?.let { accounts.remove(it.userId) }
                onAccountSignedOut()
                throw KinoError.Unauthorized()
            }
        } else {
            first
        }
        // The else branch uses fail's Nothing type, so the when needs no other value.
        return when {
            response.status.isSuccess() -> try {
                response.body<TitleDetail>()
            } catch (t: Throwable) {
                throw KinoError.Unexpected("Odpověď serveru nešla přečíst", t)
            }
            else -> response.fail()
        }
    }

    /**
      * Loads the episodes of one season. When the server answers Unauthorized, the access token is
      * refreshed and the request retried once; if the refresh fails, the active account is signed out.
      */
    suspend fun episodes(imdbId: String, season: Int): List<Episode> {
        // execute() with no block returns a response whose body can still be read by the body()
        // calls below. season is placed into the path, not into the query.
        val token = accounts.accessToken()
        val response = try {
            client.prepareGet { url("$baseUrl/catalog/titles/$imdbId/seasons/$season"); auth(token) }.execute()
        } catch (e: Throwable) {
            if (e is KinoError) throw e
            throw KinoError.Network("Server nedostupný: ${e.message}", e)
        }
        // Every non-401 status is handled on this branch. A 2xx body must decode as a JSON list of
        // Episode.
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
                val freshToken = accounts.accessToken()
                client.prepareGet { url("$baseUrl/catalog/titles/$imdbId/seasons/$season"); auth(freshToken) }.execute()
            } catch (e: Throwable) {
                throw KinoError.Network("Server nedostupný: ${e.message}", e)
            }
            if (!retried.status.isSuccess()) retried.fail()
            return try {
                retried.body<List<Episode>>()
            } catch (e: Throwable) {
                throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
            }
        }
        // Reached only when the refresh failed. This does the same as the active()?.let form used
        // elsewhere, written as two statements.
        val account = accounts.active(); if (account != null) accounts.remove(account.userId)
        onAccountSignedOut()
        throw KinoError.Unauthorized()
    }

    /**
     * Loads the stream sources of a title. A rejected access token is refreshed once and the
     * request repeated; if the refresh fails, the active account is removed and signed out.
     */
    suspend fun sources(
        imdbId: String,
        season: Int? = null,
        episode: Int? = null,
        refresh: Boolean = false,
    ): SourcesResponse {
        // The loop runs at most twice. The first pass uses the stored token. After a successful
        // refresh, one more pass rereads the token inside the try.
        var accessToken = accounts.accessToken()
        var retried = false
        while (true) {
            val response = try {
                // Because the reread sits inside the try, a failure while reading the token on the
                // second pass is caught below as well.
                if (retried) accessToken = accounts.accessToken()
                client.get {
                    url("$baseUrl/catalog/titles/$imdbId/sources")
                    auth(accessToken)
                    // season and episode are sent only when non-null, and refresh only when true.
                    // For example, season=2, episode=null and refresh=false send only season=2.
                    season?.let { parameter("season", it) }
                    episode?.let { parameter("episode", it) }
                    if (refresh) parameter("refresh", true)
                }
            } catch (e: KinoError) {
                // The repeated request reports every failure as a network error.
                if (retried) throw KinoError.Network("Server nedostupný: ${e.message}", e)
                throw e
            } catch (e: Throwable) {
                throw KinoError.Network("Server nedostupný: ${e.message}", e)
            }
            // The !retried guard stops a second 401 from refreshing again. On the second pass, a
            // 401 falls through to response.fail().
            if (!retried && response.status == HttpStatusCode.Unauthorized) {
                // Přístupový token byl odmítnut, ale relace mohla být pořád platná —
                // zkus ji jednou obnovit a požadavek zopakovat. Jen když ani refresh
                // nepomůže, účet určitě není přihlášený a uživateli nezbývá než se
                // přihlásit znovu.
                if (refreshAccessToken(accessToken)) {
                    // Only a successful refresh sets retried, so the next pass is the single
                    // allowed repeat.
                    retried = true
                    continue
                }
                accounts.active()?.let { accounts.remove(it.userId) }
                onAccountSignedOut()
                throw KinoError.Unauthorized()
            }
            if (response.status.isSuccess()) {
                return try {
                    response.body()
                } catch (e: Throwable) {
                    throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
                }
            }
            // fail returns Nothing, so the loop repeats only through the continue above.
            response.fail()
        }
    }

    /** Fetch a stream link, retrying once on an expired access token. */
    override suspend fun streamLink(ident: String, sessionId: String, renewal: Boolean): StreamLink {
        // Implements StreamLinkSource. Every request asks for format=json and names the playback
        // sessionId. renewal=true is added only when renewal is set.
        suspend fun fetch(token: String?): HttpResponse =
            client.get("$baseUrl/stream/$ident") {
                auth(token)
                parameter("format", "json")
                parameter("sessionId", sessionId)
                if (renewal) parameter("renewal", true)
            }

        // The token sent first is the one passed to refreshAccessToken when the server answers
        // 401.
        val token = accounts.accessToken()
        var response = try {
            fetch(token)
        } catch (t: Throwable) {
            if (t is KinoError) throw t
            throw KinoError.Network("Server nedostupný: ${t.message}", t)
        }
        if (response.status == HttpStatusCode.Unauthorized) {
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
        // Checks either the first answer or the single retry. A second 401 is mapped by fail
        // without another refresh.
        if (!response.status.isSuccess()) fail(response)

        return try {
            response.body<StreamLink>()
        } catch (t: Throwable) {
            throw KinoError.Unexpected("Odpověď serveru nešla přečíst", t)
        }
    }

    /**
     * Posílá dávku heartbeatů najednou. Při odpovědi `401` obnoví token a pošle dávku znovu;
     * když obnova selže, odebere aktivní účet, zavolá `onAccountSignedOut` a vyhodí
     * [KinoError.Unauthorized].
     */
    override suspend fun heartbeat(beats: List<Heartbeat>): HeartbeatResponse {
        // The whole list goes out as one HeartbeatBatch. On retry, the same beats are sent again
        // unchanged.
        val accessToken = accounts.accessToken()

        val response = try {
            client.post("$baseUrl/playback/heartbeat") {
                auth(accessToken)
                setBody(HeartbeatBatch(beats))
            }
        } catch (e: Throwable) {
            if (e is KinoError) throw e
            throw KinoError.Network("Server nedostupný: ${e.message}", e)
        }

        when {
            // A 401 maps to Unit, so the when falls through to the refresh below. A success
            // returns, and any other status throws in the else branch.
            response.status == HttpStatusCode.Unauthorized -> Unit

            response.status.isSuccess() -> return try {
                response.body<HeartbeatResponse>()
            } catch (e: Throwable) {
                throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
            }

            else -> response.fail()
        }

        // Po 401 obnoví token a dávku pošle znovu
        val refreshed = refreshAccessToken(accessToken)
        // fail never returns, so the sign-out after this block runs only when the refresh returned
        // false.
        if (refreshed) {
            val retry = try {
                val token = accounts.accessToken()
                client.post("$baseUrl/playback/heartbeat") {
                    auth(token)
                    setBody(HeartbeatBatch(beats))
                }
            } catch (e: Throwable) {
                throw KinoError.Network("Server nedostupný: ${e.message}", e)
            }

            if (retry.status.isSuccess()) {
                return try {
                    retry.body<HeartbeatResponse>()
                } catch (e: Throwable) {
                    throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
                }
            }
            retry.fail()
        }

        // Obnova selhala: aktivní účet se odhlásí
        accounts.active()?.let { accounts.remove(it.userId) }

        onAccountSignedOut()
        throw KinoError.Unauthorized()
    }

    // ---- Progress -----------------------------------------------------------------

    suspend fun progress(
        pageSize: Int = 20,
        imdbId: String? = null,
        includeFinished: Boolean = false,
    ): ProgressPage {
        // pageSize defaults to 20. imdbId is sent only when non-null and includeFinished only when
        // true, so the defaults produce pageSize=20 alone.
        suspend fun call(token: String?): HttpResponse =
            client.get {
                url("$baseUrl/playback/progress")
                auth(token)
                parameter("pageSize", pageSize)
                if (imdbId != null) parameter("imdbId", imdbId)
                if (includeFinished) parameter("includeFinished", true)
            }
        val token = accounts.accessToken()
        // The first attempt rethrows a KinoError unchanged and wraps any other throwable as
        // KinoError.Network.
        var response = try {
            call(token)
        } catch (e: KinoError) {
            throw e
        } catch (e: Throwable) {
            throw KinoError.Network("Server nedostupný: ${e.message}", e)
        }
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
                onAccountSignedOut()
                throw KinoError.Unauthorized()
            }
        }
        // The body is decoded into ProgressPage through the function's return type. A non-2xx
        // answer, including a 401 on the retry, is thrown by fail.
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

    /** Zapomene server-side progress titulu. */
    suspend fun forgetProgress(imdbId: String) {
        // The response body is never read; a 2xx is enough to return. imdbId becomes a path
        // segment of the DELETE.
        val sentToken = accounts.accessToken()
        val first: HttpResponse =
            try {
                client.delete("$baseUrl/playback/progress/$imdbId") { auth(sentToken) }
            } catch (e: KinoError) {
                throw e
            } catch (e: Throwable) {
                throw KinoError.Network("Server nedostupný: ${e.message}", e)
            }
        if (first.status.isSuccess()) return
        // Any status other than 2xx or 401 throws through fail before a refresh is tried.
        if (first.status != HttpStatusCode.Unauthorized) first.fail()
        if (refreshAccessToken(sentToken)) {
            val retried =
                try {
                    client.delete("$baseUrl/playback/progress/$imdbId") { auth(accounts.accessToken()) }
                } catch (e: Throwable) {
                    throw KinoError.Network("Server nedostupný: ${e.message}", e)
                }
            if (retried.status.isSuccess()) return
            retried.fail()
        }
        // Refresh token je také neplatný — aktivní účet se odebere a odhlásí.
        accounts.active()?.let { accounts.remove(it.userId) }
        onAccountSignedOut()
        throw KinoError.Unauthorized()
    }

    /** The user's favorites as a `TitleSummaryPage`, requested with `?pageSize=…`.
     *  On an unauthorized answer the access token is refreshed and the request is
     *  sent once more; if the refresh fails, the active account is signed out. */
    public suspend fun favorites(pageSize: Int): TitleSummaryPage {
        // pageSize is the only query parameter. The same token is later handed to
        // refreshAccessToken if the server answers 401.
        val token = accounts.accessToken()
        val response = try {
            client.get("$baseUrl/catalog/favorites") {
                auth(token)
                parameter("pageSize", pageSize)
            }
        } catch (ce: KinoError) {
            throw ce
        } catch (t: Throwable) {
            throw KinoError.Network("Server nedostupný: ${t.message}", t)
        }

        // Only the first answer can start a refresh. A 401 on the retry is thrown by
        // retried.fail() and leaves the account in place.
        if (response.status == HttpStatusCode.Unauthorized) {
            if (refreshAccessToken(token)) {
                val retried = try {
                    val newToken = accounts.accessToken()
                    client.get("$baseUrl/catalog/favorites") {
                        auth(newToken)
                        parameter("pageSize", pageSize)
                    }
                } catch (t: Throwable) {
                    throw KinoError.Network("Server nedostupný: ${t.message}", t)
                }
                if (retried.status.isSuccess()) {
                    // return sits inside the try, so only a decoding failure is turned into
                    // KinoError.Unexpected here.
                    try { return retried.body<TitleSummaryPage>() } catch (t: Throwable) {
                        throw KinoError.Unexpected("Odpověď serveru nešla přečíst", t)
                    }
                }
                retried.fail()
            } else {
                accounts.active()?.let { accounts.remove(it.userId) }
                onAccountSignedOut()
                throw KinoError.Unauthorized()
            }
        }

        if (response.status.isSuccess()) {
            try { return response.body<TitleSummaryPage>() } catch (t: Throwable) {
                throw KinoError.Unexpected("Odpověď serveru nešla přečíst", t)
            }
        }
        response.fail()
    }

    /** The user hit favorite on the title screen — mirrors `PUT|DELETE /catalog/titles/{id}/favorite`.
     * A user action with a visible result, so it fails loudly (the caller surfaces the error rather
     * than faking the new state). */
    suspend fun setFavorite(imdbId: String, favorite: Boolean): FavoriteState {
        // favorite=true sends PUT and false sends DELETE to the same URL. Both are expected to
        // answer with a FavoriteState body.
        val token = accounts.accessToken()
        val response: HttpResponse = try {
            val url = "$baseUrl/catalog/titles/$imdbId/favorite"
            if (favorite) {
                client.put(url) { auth(token) }
            } else {
                client.delete(url) { auth(token) }
            }
        } catch (e: Throwable) {
            if (e is KinoError) throw e
            throw KinoError.Network("Server nedostupný: ${e.message}", e)
        }
        // Only a 401 on the first answer leads to the refresh. Other failures fall to
        // response.fail() after this block.
        if (response.status == HttpStatusCode.Unauthorized) {
            // One refresh and one retry; a failed refresh signs the active account out.
            val refreshed = refreshAccessToken(token)
            if (!refreshed) {
                accounts.active()?.let { accounts.remove(it.userId) }
                onAccountSignedOut()
                throw KinoError.Unauthorized()
            }
            // The retry makes the same PUT-or-DELETE choice with the refreshed token. A non-2xx
            // retry is thrown by fail without signing out.
            val retried: HttpResponse = try {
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

    /**
      * Nastavení účtu ze serveru — `GET /auth/preferences`.
      */
    suspend fun preferences(): AccountPreferences {
        // The answer is decoded into AccountPreferences through the return type. The token sent
        // here is the one checked by the refresh lock.
        val token = accounts.accessToken()
        val response =
            try {
                client.get("$baseUrl/auth/preferences") { auth(token) }
            } catch (e: Throwable) {
                if (e is KinoError) throw e
                throw KinoError.Network("Server nedostupný: ${e.message}", e)
            }
        // Non-401 answers finish here: a 2xx is decoded, and anything else is thrown by fail.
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
                    val newToken = accounts.accessToken()
                    client.get("$baseUrl/auth/preferences") { auth(newToken) }
                } catch (e: Throwable) {
                    throw KinoError.Network("Server nedostupný: ${e.message}", e)
                }
            if (retry.status.isSuccess()) {
                return try {
                    retry.body()
                } catch (e: Throwable) {
                    throw KinoError.Unexpected("Odpověď serveru nešla přečíst", e)
                }
            }
            fail(retry)
        }
        accounts.active()?.let { accounts.remove(it.userId) }
        onAccountSignedOut()
        throw KinoError.Unauthorized()
    }

    /**
     * Uloží předvolby účtu na server. Odmítne-li server token, jednou jej obnoví a požadavek
     * zopakuje; nelze-li token obnovit, aktivní účet odhlásí.
     */
    @Throws(KinoError.Network::class, KinoError.Unauthorized::class, KinoError.Unexpected::class)
    suspend fun savePreferences(preferences: AccountPreferences): AccountPreferences {
        // The given preferences are sent as the PUT body, and the version the server answers with
        // is returned.
        val token = accounts.accessToken()
        val response = try {
            client.put("$baseUrl/auth/preferences") {
                auth(token)
                // Sets the same JSON content type that defaultRequest already adds to every
                // request.
                contentType(ContentType.Application.Json)
                setBody(preferences)
            }
        } catch (e: Throwable) {
            if (e is KinoError) throw e
            throw KinoError.Network("Server nedostupn\u00fd: " + e.message, e)
        }
        if (response.status != HttpStatusCode.Unauthorized) {
            if (response.status.isSuccess()) {
                return try {
                    response.body<AccountPreferences>()
                } catch (e: Throwable) {
                    throw KinoError.Unexpected("Odpov\u011b\u010f serveru ne\u0161la p\u0159e\u010d\u00edst", e)
                }
            }
            response.fail()
        }

        // Reached only after a 401 on the first PUT. The same preferences object is resent
        // unchanged on the retry.
        val refreshed = refreshAccessToken(token)
        if (!refreshed) {
            // Token nejde obnovit: aktivní účet se odebere a aplikace se o odhlášení dozví.
            val account = accounts.active()
            if (account != null) {
                accounts.remove(account.userId)
            }
            onAccountSignedOut()
            throw KinoError.Unauthorized()
        }

        val retried = try {
            val newToken = accounts.accessToken()
            client.put("$baseUrl/auth/preferences") {
                auth(newToken)
                contentType(ContentType.Application.Json)
                setBody(preferences)
            }
        } catch (e: Throwable) {
            throw KinoError.Network("Server nedostupn\u00fd: " + e.message, e)
        }
        if (retried.status.isSuccess()) {
            return try {
                retried.body<AccountPreferences>()
            } catch (e: Throwable) {
                throw KinoError.Unexpected("Odpov\u011b\u010f serveru ne\u0161la p\u0159e\u010d\u00edst", e)
            }
        }
        retried.fail()
    }

    // Asks the server what to play after the given title or episode. On 401 the token is
    // refreshed once and the request repeated; if the refresh fails, the active account is
    // removed and the user is signed out.
    suspend fun nextUp(imdbId: String, season: Int?, episode: Int?): NextUp {
        // imdbId is always sent, and season and episode only when non-null. A call with both null
        // sends imdbId alone.
        val token = accounts.accessToken()
        val response = try {
            client.get("$baseUrl/playback/next-up") {
                auth(token)
                parameter("imdbId", imdbId)
                season?.let { value -> parameter("season", value) }
                episode?.let { value -> parameter("episode", value) }
            }
        } catch (thrown: Throwable) {
            if (thrown is KinoError) throw thrown
            throw KinoError.Network("Server nedostupný: ${thrown.message}", thrown)
        }
        // Non-401 answers end on this branch, either decoded as NextUp or thrown by fail.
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
            accounts.active()?.let { account -> accounts.remove(account.userId) }
            onAccountSignedOut()
            throw KinoError.Unauthorized()
        }

        // The retry repeats the same parameters with the token the refresh stored. A non-2xx retry
        // is thrown by fail.
        val retried = try {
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
        if (retried.status.isSuccess()) {
            return try {
                retried.body<NextUp>()
            } catch (thrown: Throwable) {
                throw KinoError.Unexpected("Odpověď serveru nešla přečíst", thrown)
            }
        }
        retried.fail()
    }

    // ---- Autorizované požadavky --------------------------------------------------

    private fun HttpRequestBuilder.auth(token: String?) {
        // A null token sends the request without an Authorization header. If the server then
        // answers 401, refreshAccessToken receives null as the previous token.
        if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
    }

    /**
     * Pošle autorizovaný požadavek — kdykoli to jde, s access tokenem. Na 401 zkusí
     * token obnovit a požadavek zopakuje právě jednou. Selže-li obnova, účet je pryč:
     * smaže se, o závěru se dá vědět přes [onAccountSignedOut]
     * a volající dostane [KinoError.Unauthorized].
     */
    private suspend inline fun <reified T> authorized(request: (token: String?) -> HttpResponse): T {
        // Generic form of the refresh-and-retry-once flow. request sends the call for a given
        // token, and because the function is inline, the lambda may call suspending client
        // methods. The first token is kept for refreshAccessToken; the retry reads the token the
        // refresh stored.
        val tokenUsed = accounts.accessToken()
        val response =
            try {
                request(tokenUsed)
            } catch (cause: Throwable) {
                throw if (cause is KinoError) cause else KinoError.Network("Server nedostupný: ${cause.message}", cause)
            }
        // Non-401 answers are thrown by fail or decoded as T, with no refresh.
        if (response.status != HttpStatusCode.Unauthorized) {
            if (!response.status.isSuccess()) fail(response)
            return try {
                response.body<T>()
            } catch (cause: Throwable) {
                throw KinoError.Unexpected("Odpověď serveru nešla přečíst", cause)
            }
        }
        if (!refreshAccessToken(tokenUsed)) {
            accounts.active()?.let { accounts.remove(it.userId) }
            onAccountSignedOut()
            throw KinoError.Unauthorized()
        }
        val retried =
            try {
                request(accounts.accessToken())
            } catch (cause: Throwable) {
                throw KinoError.Network("Server nedostupný: ${cause.message}", cause)
            }
        // A retry that is not 2xx, including another 401, is thrown by fail. No second refresh
        // happens.
        if (!retried.status.isSuccess()) fail(retried)
        return try {
            retried.body<T>()
        } catch (cause: Throwable) {
            throw KinoError.Unexpected("Odpověď serveru nešla přečíst", cause)
        }
    }

    /** Autorizovaný požadavek, jehož odpověď se nečte. */
    private suspend fun authorizedUnit(request: (token: String?) -> HttpResponse) {
        // Same flow as authorized for calls whose body is ignored. A 2xx returns at once, a
        // non-401 failure throws, and only a 401 leads to the refresh.
        val tokenUsed = accounts.accessToken()
        val response =
            try {
                request(tokenUsed)
            } catch (cause: Throwable) {
                throw if (cause is KinoError) cause else KinoError.Network("Server nedostupný: ${cause.message}", cause)
            }
        if (response.status.isSuccess()) return
        if (response.status != HttpStatusCode.Unauthorized) fail(response)
        if (!refreshAccessToken(tokenUsed)) {
            accounts.active()?.let { accounts.remove(it.userId) }
            onAccountSignedOut()
            throw KinoError.Unauthorized()
        }
        val retried =
            try {
                request(accounts.accessToken())
            } catch (cause: Throwable) {
                throw KinoError.Network("Server nedostupný: ${cause.message}", cause)
            }
        // The retry's body is never read. Reaching the end without an exception means success.
        if (!retried.status.isSuccess()) fail(retried)
    }

    /**
     * Obnoví access token přes refresh token aktivního účtu. Běží pod zámkem
     * [AccountStore.withRefreshLock], který dostane [previousAccessToken]; dá-li zámek
     * najevo, že obnova už proběhla, nic se neposílá. Vrátí `true`, když nová dvojice
     * tokenů je uložená (nebo obnova už proběhla).
     */
    suspend fun refreshAccessToken(previousAccessToken: String?): Boolean =
        accounts.withRefreshLock(previousAccessToken) { alreadyRotated ->
            if (alreadyRotated) return@withRefreshLock true

            // With no active account there is no refresh token to send, so the refresh reports
            // failure and the caller signs out.
            val account = accounts.active() ?: return@withRefreshLock false
            val refreshToken = account.refreshToken
            // The refresh call carries only the refresh token in its body, with no Authorization
            // header. A transport exception is treated like a rejected refresh and is not logged.
            val response =
                try {
                    client.post("$baseUrl/auth/refresh") {
                        setBody(RefreshRequest(refreshToken))
                    }
                } catch (cause: Throwable) {
                    return@withRefreshLock false
                }
            // A non-2xx answer is logged with its status and returns false, after which callers
            // remove the active account.
            if (!response.status.isSuccess()) {
                Log.w(TAG, "Obnova tokenu selhala: ${response.status}")
                return@withRefreshLock false
            }
            // Stores the new pair under the account whose refresh token was used. Returning true
            // tells the caller to resend its request once.
            accounts.saveTokens(
                account.userId,
                response.body<TokenPair>(),
            )
            true
        }

    // Throws through fail for a non-2xx status. Otherwise it decodes the body as T and wraps a
    // decoding failure as KinoError.Unexpected.
    private suspend inline fun <reified T> decode(response: HttpResponse): T {
        if (!response.status.isSuccess()) fail(response)
        return try {
            response.body()
        } catch (cause: Throwable) {
            throw KinoError.Unexpected("Odpověď serveru nešla přečíst", cause)
        }
    }

    // On the JVM, the extension and the member fail would both be methods taking one HttpResponse,
    // so this name keeps their signatures apart.
    @JvmName("failResponse")
    private suspend fun HttpResponse.fail(): Nothing = fail(this)

    // Reads the error body. If it cannot be decoded as ApiErrorBody, body becomes null and the
    // status code alone decides the error type.
    private suspend fun fail(response: HttpResponse): Nothing {
        val body =
            try {
                response.body<ApiErrorBody>()
            } catch (_: Throwable) {
                null
            }
        // The server's message is used when present. Otherwise the message contains the numeric
        // status, such as 503.
        val message = body?.message ?: "Server vrátil ${response.status.value}"
        // A known error code in the body wins over the status. For example, a 404 whose body says
        // rate_limited becomes RateLimited, with retryAfterSeconds taken from the body.
        throw when (body?.error) {
            "quota_exceeded" -> KinoError.QuotaExceeded(message, body.retryAfterSeconds)
            "rate_limited" -> KinoError.RateLimited(message, body.retryAfterSeconds)
            "unauthorized" -> KinoError.Unauthorized(message)
            "no_sources" -> KinoError.NoSources(message)
            "not_found" -> KinoError.NotFound(message)
            "upstream_unavailable" -> KinoError.Upstream(message, body.retryAfterSeconds)
            // Bez známého kódu chyby v těle rozhoduje HTTP status.
            else ->
                when (response.status.value) {
                    // Status fallback examples: 401 gives Unauthorized, 429 gives RateLimited, 502
                    // gives Upstream, and 400 or 403 give Unexpected. retryAfterSeconds is passed
                    // on only when a body was read.
                    401 -> KinoError.Unauthorized(message)
                    404 -> KinoError.NotFound(message)
                    429 -> KinoError.RateLimited(message, body?.retryAfterSeconds)
                    in 500..599 -> KinoError.Upstream(message, body?.retryAfterSeconds)
                    else -> KinoError.Unexpected(message)
                }
        }
    }

    /** Uvolní spojení klienta. */
    fun close() = client.close()
}

/**
 * Used by addTitle to decode the body as T, turning any failure into KinoError.Unexpected with the
 * given message. The status is not checked here, so callers test isSuccess first.
 */
private suspend inline fun <reified T : Any> HttpResponse.readOrThrow(context: String): T =
    try {
        body<T>()
    } catch (error: Throwable) {
        throw KinoError.Unexpected(context, error)
    }
