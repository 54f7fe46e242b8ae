/*
 * STAND-IN for the app's media server, which can't be had here. A small working replacement that
 * serves the endpoints data/KinoApi.kt calls, from its own data file (stubs/server/data.json) and
 * media files (stubs/server/media/), on 127.0.0.1. The API is under /api, the device confirmation
 * page under /device, stream files under /media and the release file under /files.
 *
 * Start it: see README.md ("The stand-in media server").
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.Normalizer
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** One heartbeat as the server stored it. */
data class Beat(
    val userId: String,
    val sessionId: String,
    val clientSeq: Int,
    val imdbId: String,
    val season: Int?,
    val episode: Int?,
    val positionSeconds: Double,
    val durationSeconds: Double,
    val state: String,
    val event: String?,
    val receivedAtMillis: Long,
)

data class LinkRequest(val ident: String, val sessionId: String?, val renewal: Boolean)

class ApiError(val status: Int, val error: String, override val message: String, val retryAfterSeconds: Int? = null) :
    Exception(message)

class MediaServer(
    private val dataFile: File = File("stubs/server/data.json"),
    private val mediaDir: File = File("stubs/server/media"),
) {
    /** Lifetimes, in seconds; runs and tests may shorten them. */
    @Volatile var accessTokenTtlSeconds = 3600L
    @Volatile var linkTtlSeconds = 3600L
    @Volatile var deviceCodeTtlSeconds = 600
    @Volatile var pollIntervalSeconds = 2

    /** A session whose last beat is older than this no longer counts as a running stream. */
    private val sessionIdleMillis = 60_000L

    private var server: HttpServer? = null
    val port: Int get() = server!!.address.port
    val root: String get() = "http://127.0.0.1:$port"
    val apiUrl: String get() = "$root/api"

    private class Device(val deviceCode: String, val userCode: String, val expiresAtMillis: Long, var userId: String? = null)
    private class Token(val userId: String, val expiresAtMillis: Long)
    private class Link(val ident: String, val file: String, val expiresAtMillis: Long)
    private class Progress(
        val imdbId: String, val season: Int?, val episode: Int?,
        var position: Double, var duration: Double, var finished: Boolean, var updatedAt: Long,
    )

    private lateinit var data: JsonObject
    private val titles = linkedMapOf<String, JsonObject>()
    private val outside = linkedMapOf<String, JsonObject>()
    private val devices = mutableListOf<Device>()
    private val accessTokens = mutableMapOf<String, Token>()
    private val refreshTokens = mutableMapOf<String, String>()
    private val links = mutableMapOf<String, Link>()
    private val beats = mutableListOf<Beat>()
    private val progress = mutableMapOf<String, MutableMap<String, Progress>>()
    private val favorites = mutableMapOf<String, MutableSet<String>>()
    private val preferences = mutableMapOf<String, JsonObject>()
    private val refreshed = mutableSetOf<String>()

    private val linkRequestLog = mutableListOf<LinkRequest>()

    private val refuseMediaFor = mutableSetOf<String>()

    /** Answers to requests whose address contains a held text wait until it is released. */
    private val held = ConcurrentHashMap<String, CountDownLatch>()
    private val waiting = ConcurrentHashMap.newKeySet<String>()

    /** User-Agent of the last image request. */
    @Volatile var lastImageUserAgent: String? = null

    init { reset() }

    /** Back to the data file's state: no devices, tokens, progress or favourites. */
    @Synchronized
    fun reset() {
        data = Json.parseToJsonElement(dataFile.readText()).jsonObject
        titles.clear(); outside.clear()
        data.array("titles").forEach { titles[it.str("imdbId")!!] = it }
        data.array("outside").forEach { outside[it.str("imdbId")!!] = it }
        devices.clear(); accessTokens.clear(); refreshTokens.clear(); links.clear(); beats.clear()
        progress.clear(); favorites.clear(); preferences.clear(); refreshed.clear(); linkRequestLog.clear()
        refuseMediaFor.clear(); lastImageUserAgent = null
        held.keys.toList().forEach { release(it) }
    }

    fun start(port: Int = 0): MediaServer {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        server = http
        return this
    }

    fun stop() = server?.stop(0)

    /** The stored heartbeats of a session, in arrival order. */
    @Synchronized
    fun beatsOf(sessionId: String): List<Beat> = beats.filter { it.sessionId == sessionId }

    @Synchronized
    fun allBeats(): List<Beat> = beats.toList()

    /** Requests for stream links, in order. */
    @Synchronized
    fun linkRequests(): List<LinkRequest> = linkRequestLog.toList()

    /** Whether [refreshToken] would still be accepted. */
    @Synchronized
    fun refreshTokenValid(refreshToken: String): Boolean = refreshToken in refreshTokens

    /** The next media request for [ident] is refused with 403, as if its link had been revoked. */
    @Synchronized
    fun refuseMediaOnce(ident: String) {
        refuseMediaFor += ident
    }

    /** Answers to requests whose address contains [text] are made, then kept back until [release]. */
    fun hold(text: String) {
        held[text] = CountDownLatch(1)
    }

    /** Whether an answer is kept back by [text] now. */
    fun waiting(text: String) = text in waiting

    fun release(text: String) {
        waiting -= text
        held.remove(text)?.countDown()
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.rawPath
            when {
                path.startsWith("/api/") -> api(exchange, path.removePrefix("/api"))
                path == "/device" -> devicePage(exchange)
                path.startsWith("/media/") -> media(exchange, path.removePrefix("/media/"))
                path.startsWith("/files/") -> sendFile(exchange, File(mediaDir, path.removePrefix("/files/")), "application/vnd.android.package-archive")
                path.startsWith("/images/") -> {
                    lastImageUserAgent = exchange.requestHeaders.getFirst("User-Agent")
                    sendFile(exchange, File(mediaDir, "poster.png"), "image/png")
                }
                else -> throw ApiError(404, "not_found", "Nic takového tu není")
            }
        } catch (e: ApiError) {
            sendJson(exchange, e.status, buildJsonObject {
                put("error", e.error)
                put("message", e.message)
                e.retryAfterSeconds?.let { put("retryAfterSeconds", it) }
            })
        } catch (e: Exception) {
            sendJson(exchange, 500, buildJsonObject { put("error", "internal"); put("message", e.toString()) })
        } finally {
            exchange.close()
        }
    }

    private fun api(ex: HttpExchange, path: String) {
        val method = ex.requestMethod
        val query = parseQuery(ex.requestURI.rawQuery)
        val parts = path.trim('/').split('/')
        val body: JsonElement? = if (method == "POST" || method == "PUT") {
            ex.requestBody.readBytes().decodeToString().takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it) }
        } else null
        fun ok(value: JsonElement) = sendJson(ex, 200, value)

        when {
            path == "/auth/device/start" && method == "POST" -> ok(startDevice())
            path == "/auth/device/poll" && method == "POST" -> ok(pollDevice(body!!.str("deviceCode")!!))
            path == "/auth/refresh" && method == "POST" -> ok(refresh(body!!.str("refreshToken")!!))
            path == "/auth/logout" && method == "POST" -> { logout(body?.str("refreshToken")); sendJson(ex, 200, JsonObject(emptyMap())) }
            path == "/app/android" && method == "GET" -> ok(release())
            else -> {
                val user = authorize(ex)
                ok(synchronized(this) { authorizedApi(user, method, path, parts, query, body) })
            }
        }
    }

    @Synchronized
    private fun authorize(ex: HttpExchange): String {
        val header = ex.requestHeaders.getFirst("Authorization")
        val token = header?.removePrefix("Bearer ")?.trim()
        val entry = token?.let { accessTokens[it] }
        if (entry == null || entry.expiresAtMillis < System.currentTimeMillis()) {
            throw ApiError(401, "unauthorized", "Přístupový token neplatí")
        }
        return entry.userId
    }

    private fun authorizedApi(
        user: String,
        method: String,
        path: String,
        parts: List<String>,
        query: Map<String, String>,
        body: JsonElement?,
    ): JsonElement = when {
        path == "/auth/me" -> me(user)
        path == "/auth/preferences" && method == "GET" -> preferences[user] ?: defaultPreferences()
        path == "/auth/preferences" && method == "PUT" -> body!!.jsonObject.also { preferences[user] = it }
        path == "/catalog/home" -> home(user)
        path == "/catalog/genres" -> buildJsonObject { put("items", JsonArray(genreTags())) }
        path == "/catalog/charts" -> buildJsonObject { put("items", JsonArray(chartTags())) }
        parts.size == 3 && parts[0] == "catalog" && parts[1] == "charts" ->
            page(chartTitles(parts[2]).map { summary(it) }, 1, query.int("pageSize") ?: 60)
        parts.size == 3 && parts[0] == "catalog" && parts[1] == "rows" -> rowPage(user, parts[2], query)
        path == "/catalog/search" -> search(query["q"].orEmpty(), query.int("page") ?: 1)
        path == "/catalog/discover" -> discover(query["q"].orEmpty(), query.int("limit") ?: 20)
        path == "/catalog/titles" && method == "POST" -> import(body!!.str("imdbId")!!)
        path == "/catalog/trending" -> trending(query)
        path == "/catalog/recommendations" -> recommendations(user, query.int("pageSize") ?: 24)
        path == "/catalog/favorites" ->
            page(favorites[user].orEmpty().mapNotNull { titles[it] }.map { summary(it) }, 1, query.int("pageSize") ?: 60)
        parts.size == 3 && parts[0] == "catalog" && parts[1] == "titles" -> detail(user, parts[2])
        parts.size == 5 && parts[1] == "titles" && parts[3] == "seasons" -> episodes(parts[2], parts[4].toInt())
        parts.size == 4 && parts[1] == "titles" && parts[3] == "favorite" -> setFavorite(user, parts[2], method == "PUT")
        parts.size == 4 && parts[1] == "titles" && parts[3] == "sources" ->
            sources(parts[2], query.int("season"), query.int("episode"), query["refresh"] == "true")
        parts.size == 2 && parts[0] == "people" -> person(parts[1])
        parts.size == 2 && parts[0] == "stream" -> streamLink(parts[1], query["sessionId"], query["renewal"] == "true")
        path == "/playback/heartbeat" -> heartbeat(user, body!!.jsonObject.array("beats"))
        path == "/playback/progress" && method == "GET" ->
            progressPage(user, query.int("pageSize") ?: 20, query["imdbId"], query["includeFinished"] == "true")
        parts.size == 3 && parts[0] == "playback" && parts[1] == "progress" && method == "DELETE" -> {
            progress[user]?.values?.removeAll { it.imdbId == parts[2] }
            JsonObject(emptyMap())
        }
        path == "/playback/next-up" -> nextUp(user, query["imdbId"]!!, query.int("season"), query.int("episode"))
        else -> throw ApiError(404, "not_found", "Neznámá adresa $method $path")
    }

    // ---- Device pairing and tokens -------------------------------------------------------------

    @Synchronized
    private fun startDevice(): JsonObject {
        val userCode = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
        // Valid one polling interval past the advertised lifetime, so the client's last poll at
        // the advertised end still finds it pending.
        val device = Device(
            UUID.randomUUID().toString(), userCode,
            System.currentTimeMillis() + (deviceCodeTtlSeconds + pollIntervalSeconds) * 1000L,
        )
        devices += device
        return buildJsonObject {
            put("deviceCode", device.deviceCode)
            put("userCode", device.userCode)
            put("verificationUri", "$root/device")
            put("expiresIn", deviceCodeTtlSeconds)
            put("interval", pollIntervalSeconds)
        }
    }

    @Synchronized
    private fun pollDevice(deviceCode: String): JsonObject {
        val device = devices.firstOrNull { it.deviceCode == deviceCode }
            ?: throw ApiError(400, "invalid_grant", "Neznámý kód zařízení")
        if (device.expiresAtMillis < System.currentTimeMillis()) throw ApiError(400, "expired_token", "Kód vypršel")
        val userId = device.userId
            ?: throw ApiError(400, "authorization_pending", "Uživatel ještě kód nepotvrdil", pollIntervalSeconds)
        devices.remove(device)
        return issueTokens(userId)
    }

    /** Confirms a user code for a user, as the verification page's form does. */
    @Synchronized
    private fun confirm(userCode: String, userId: String): Boolean {
        val device = devices.firstOrNull {
            it.userCode.equals(userCode.trim(), ignoreCase = true) && it.expiresAtMillis >= System.currentTimeMillis()
        } ?: return false
        if (user(userId) == null) return false
        device.userId = userId
        return true
    }

    private fun issueTokens(userId: String): JsonObject {
        val access = "at-" + UUID.randomUUID()
        val refresh = "rt-" + UUID.randomUUID()
        accessTokens[access] = Token(userId, System.currentTimeMillis() + accessTokenTtlSeconds * 1000)
        refreshTokens[refresh] = userId
        return buildJsonObject {
            put("accessToken", access)
            put("refreshToken", refresh)
            put("expiresIn", accessTokenTtlSeconds)
            put("tokenType", "Bearer")
        }
    }

    /** Rotates: the old refresh token stops working. */
    @Synchronized
    private fun refresh(refreshToken: String): JsonObject {
        val userId = refreshTokens.remove(refreshToken) ?: throw ApiError(401, "unauthorized", "Refresh token neplatí")
        return issueTokens(userId)
    }

    /** Revokes the refresh token and every access token of its user. */
    @Synchronized
    private fun logout(refreshToken: String?) {
        val userId = refreshToken?.let { refreshTokens.remove(it) } ?: return
        accessTokens.values.removeAll { it.userId == userId }
    }

    /** Makes every access token of [userId] expire now; the refresh token still works. */
    @Synchronized
    fun expireAccessTokens(userId: String) {
        accessTokens.replaceAll { _, t -> if (t.userId == userId) Token(userId, 0) else t }
    }

    /** Revokes every token of [userId], so a refresh is refused. */
    @Synchronized
    fun revokeAll(userId: String) {
        accessTokens.values.removeAll { it.userId == userId }
        refreshTokens.values.removeAll { it == userId }
    }

    private fun user(id: String) = data.array("users").firstOrNull { it.str("id") == id }

    private fun me(userId: String): JsonObject {
        val u = user(userId)!!
        return buildJsonObject {
            put("id", userId)
            put("email", u.str("email"))
            put("displayName", u.str("displayName"))
            put("role", u.str("role"))
            put("quotas", buildJsonObject {
                put("maxConcurrentStreams", u.int("maxConcurrentStreams") ?: 1)
                put("maxLinksPerHour", 100)
                put("maxBytesPerDay", 100_000_000_000L)
                put("usedConcurrentStreams", activeSessions(userId).size)
                put("usedLinksThisHour", linkRequestLog.size)
                put("usedBytesToday", 0)
            })
        }
    }

    private fun defaultPreferences() = buildJsonObject {
        put("audioLanguage", "cs"); put("subtitleLanguage", "cs"); put("maxResolution", JsonNull)
    }

    private fun devicePage(ex: HttpExchange) {
        if (ex.requestMethod == "POST") {
            val form = parseQuery(ex.requestBody.readBytes().decodeToString())
            val done = confirm(form["user_code"].orEmpty(), form["user"].orEmpty())
            val text = if (done) "Zařízení je spárované." else "Kód neplatí."
            sendHtml(ex, if (done) 200 else 400, "<p>$text</p>")
        } else {
            val options = data.array("users").joinToString("") { "<option value=\"${it.str("id")}\">${it.str("email")}</option>" }
            sendHtml(
                ex, 200,
                "<form method=\"post\"><input name=\"user_code\"><select name=\"user\">$options</select>" +
                    "<button>Potvrdit</button></form>",
            )
        }
    }

    // ---- Catalogue ----------------------------------------------------------------------------

    private fun summary(t: JsonObject) = buildJsonObject {
        put("imdbId", t.str("imdbId")); put("type", t.str("type")); put("title", t.str("title"))
        put("year", t.int("year")); put("posterPath", t.str("posterPath"))
    }

    private fun page(items: List<JsonElement>, page: Int, pageSize: Int) = buildJsonObject {
        val from = ((page - 1) * pageSize).coerceAtMost(items.size)
        put("items", JsonArray(items.subList(from, (from + pageSize).coerceAtMost(items.size))))
        put("page", page); put("pageSize", pageSize); put("total", items.size); put("hasMore", from + pageSize < items.size)
    }

    private fun genreTags() = data.array("genres").map { g ->
        buildJsonObject {
            put("slug", g.str("slug")); put("label", g.str("label"))
            put("count", titles.values.count { t -> g.str("slug") in t.strings("genres") })
        }
    }

    private fun chartTitles(key: String): List<JsonObject> {
        val chart = data.array("charts").firstOrNull { it.str("key") == key }
            ?: throw ApiError(404, "not_found", "Žebříček $key neexistuje")
        return chart.strings("titles").mapNotNull { titles[it] }
    }

    private fun chartTags() = data.array("charts").map { c ->
        buildJsonObject {
            put("key", c.str("key")); put("label", c.str("label")); put("type", c.str("type"))
            put("count", chartTitles(c.str("key")!!).size)
        }
    }

    private fun rowItem(t: JsonObject, p: Progress? = null) = buildJsonObject {
        put("title", summary(t))
        if (p != null) {
            put("progressPercent", if (p.duration > 0) p.position / p.duration * 100 else 0.0)
            put("season", p.season); put("episode", p.episode); put("positionSeconds", p.position)
        }
    }

    /** The user's unfinished titles, newest first, one entry per title. */
    private fun continueItems(user: String) = progress[user].orEmpty().values
        .filter { !it.finished }
        .sortedByDescending { it.updatedAt }
        .distinctBy { it.imdbId }
        .mapNotNull { p -> titles[p.imdbId]?.let { rowItem(it, p) } }

    /** Rows by key: "continue", a tab key, a home row key, "chart:<key>" or "genre:<slug>". */
    private fun row(user: String, key: String): Triple<String, String, List<JsonElement>> {
        data.array("tabs").firstOrNull { it.str("key") == key }?.let { tab ->
            return Triple(tab.str("title")!!, "tab", titles.values.filter { it.str("type") == tab.str("type") }.map { rowItem(it) })
        }
        data.array("rows").firstOrNull { it.str("key") == key }?.let { row ->
            return Triple(row.str("title")!!, row.str("kind")!!, row.strings("titles").mapNotNull { titles[it] }.map { rowItem(it) })
        }
        return when {
            key == "continue" -> Triple("Pokračovat", "continue", continueItems(user))
            key.startsWith("chart:") -> {
                val chart = data.array("charts").firstOrNull { it.str("key") == key.removePrefix("chart:") }
                Triple(chart?.str("label") ?: key, "chart", chartTitles(key.removePrefix("chart:")).map { rowItem(it) })
            }
            key.startsWith("genre:") -> {
                val slug = key.removePrefix("genre:")
                val genre = data.array("genres").firstOrNull { it.str("slug") == slug }
                    ?: throw ApiError(404, "not_found", "Žánr $slug neexistuje")
                Triple(genre.str("label")!!, "genre", titles.values.filter { slug in it.strings("genres") }.map { rowItem(it) })
            }
            else -> throw ApiError(404, "not_found", "Řádek $key neexistuje")
        }
    }

    private fun rowPage(user: String, key: String, query: Map<String, String>): JsonObject {
        val (title, kind, items) = row(user, key)
        val pageNo = query.int("page") ?: 1
        val size = query.int("pageSize") ?: 24
        val paged = page(items, pageNo, size)
        return buildJsonObject {
            put("key", key); put("title", title); put("kind", kind)
            paged.forEach { (k, v) -> put(k, v) }
        }
    }

    private fun home(user: String) = buildJsonObject {
        put("rows", buildJsonArray {
            val cont = continueItems(user)
            if (cont.isNotEmpty()) add(buildJsonObject {
                put("key", "continue"); put("kind", "continue"); put("title", "Pokračovat"); put("items", JsonArray(cont))
            })
            data.array("rows").forEach { r ->
                add(buildJsonObject {
                    put("key", r.str("key")); put("kind", r.str("kind")); put("title", r.str("title"))
                    put("items", JsonArray(row(user, r.str("key")!!).third))
                })
            }
        })
        put("tabs", buildJsonArray {
            add(buildJsonObject { put("key", "pro-vas"); put("title", "Pro vás"); put("kind", "personal") })
            data.array("tabs").forEach { t ->
                add(buildJsonObject { put("key", t.str("key")); put("title", t.str("title")); put("kind", t.str("kind")) })
            }
        })
        put("genres", JsonArray(genreTags()))
        put("charts", JsonArray(chartTags()))
    }

    private fun fold(text: String) =
        Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()

    private fun matches(t: JsonObject, q: String) =
        listOfNotNull(t.str("title"), t.str("originalTitle")).any { fold(it).contains(fold(q.trim())) }

    private fun search(q: String, pageNo: Int) = page(titles.values.filter { matches(it, q) }.map { summary(it) }, pageNo, 24)

    private fun discover(q: String, limit: Int) = buildJsonObject {
        val found = titles.values.filter { matches(it, q) }.map { it to true } +
            outside.values.filter { matches(it, q) }.map { it to false }
        put("items", JsonArray(found.take(limit).map { (t, inCatalog) ->
            buildJsonObject {
                put("imdbId", t.str("imdbId")); put("title", t.str("title")); put("year", t.int("year"))
                put("posterPath", t.str("posterPath")); put("originalTitle", t.str("originalTitle"))
                put("inCatalog", inCatalog); put("source", "tmdb")
            }
        }))
        put("available", true)
    }

    /** A title found outside joins the catalogue; an unknown id can't be imported. */
    private fun import(imdbId: String): JsonObject {
        val created = when {
            titles.containsKey(imdbId) -> false
            outside.containsKey(imdbId) -> { titles[imdbId] = outside.remove(imdbId)!!; true }
            else -> throw ApiError(502, "upstream_unavailable", "Titul $imdbId se nepodařilo dohledat")
        }
        return buildJsonObject { put("imdbId", imdbId); put("created", created) }
    }

    private fun trending(query: Map<String, String>): JsonObject {
        var list = titles.values.toList()
        query["genre"]?.let { g -> list = list.filter { g in it.strings("genres") } }
        query["type"]?.let { ty -> list = list.filter { it.str("type") == ty } }
        if (query["sort"] == "year") list = list.sortedByDescending { it.int("year") ?: 0 }
        return page(list.map { summary(it) }, query.int("page") ?: 1, query.int("pageSize") ?: 24)
    }

    /** Best rated titles the user hasn't started. */
    private fun recommendations(user: String, pageSize: Int): JsonArray {
        val started = progress[user].orEmpty().values.map { it.imdbId }.toSet()
        return JsonArray(titles.values.filter { it.str("imdbId") !in started }
            .sortedByDescending { it.double("tmdbRating") ?: 0.0 }.take(pageSize).map { summary(it) })
    }

    private fun title(imdbId: String) = titles[imdbId] ?: throw ApiError(404, "not_found", "Titul $imdbId není v katalogu")

    private fun detail(user: String, imdbId: String): JsonObject {
        val t = title(imdbId)
        val genres = data.array("genres").filter { it.str("slug") in t.strings("genres") }
        return buildJsonObject {
            t.forEach { (k, v) -> if (k !in setOf("genres", "cast", "seasons")) put(k, v) }
            put("genres", JsonArray(genres.map { g -> buildJsonObject { put("id", g.int("id")); put("name", g.str("label")) } }))
            put("genreTags", JsonArray(genreTags().filter { tag -> genres.any { it.str("slug") == tag.str("slug") } }))
            put("seasons", JsonArray(t.array("seasons").map { s ->
                buildJsonObject {
                    put("seasonNumber", s.int("seasonNumber")); put("name", s.str("name"))
                    put("episodeCount", s.array("episodes").size)
                }
            }))
            put("cast", JsonArray(t.array("cast").map { c ->
                val p = data.array("people").first { it.str("id") == c.str("personId") }
                buildJsonObject {
                    put("id", p.str("id")); put("imdbId", p.str("imdbId")); put("name", p.str("name"))
                    put("imagePath", p.str("imagePath")); put("character", c.str("character"))
                }
            }))
            put("favorite", imdbId in favorites[user].orEmpty())
        }
    }

    private fun episodeList(imdbId: String) = title(imdbId).array("seasons").flatMap { s ->
        s.array("episodes").map { e -> s.int("seasonNumber")!! to e }
    }

    private fun episodes(imdbId: String, season: Int): JsonArray {
        val list = episodeList(imdbId).filter { it.first == season }
        if (list.isEmpty()) throw ApiError(404, "not_found", "Řada $season neexistuje")
        return JsonArray(list.map { (s, e) ->
            buildJsonObject {
                put("id", imdbId.filter { it.isDigit() }.toInt() * 1000 + s * 100 + e.int("episodeNumber")!!)
                put("seasonNumber", s); put("episodeNumber", e.int("episodeNumber")); put("name", e.str("name"))
            }
        })
    }

    private fun setFavorite(user: String, imdbId: String, favorite: Boolean): JsonObject {
        title(imdbId)
        val set = favorites.getOrPut(user) { mutableSetOf() }
        if (favorite) set += imdbId else set -= imdbId
        return buildJsonObject { put("imdbId", imdbId); put("favorite", favorite) }
    }

    private fun sourceKey(imdbId: String, season: Int?, episode: Int?) =
        if (season != null && episode != null) "$imdbId:$season:$episode" else imdbId

    private fun sourceList(key: String) = data["sources"]!!.jsonObject[key]?.jsonArray.orEmpty().map { it.jsonObject }

    /** Known sources come from the cache; a refresh looks them up again. */
    private fun sources(imdbId: String, season: Int?, episode: Int?, refresh: Boolean): JsonObject {
        val t = title(imdbId)
        val key = sourceKey(imdbId, season, episode)
        val list = sourceList(key)
        if (list.isEmpty()) throw ApiError(404, "no_sources", "Pro tento titul se nenašla žádná varianta")
        val origin = if (refresh || key !in refreshed) "refreshed" else "cache"
        refreshed += key
        return buildJsonObject {
            put("imdbId", imdbId); put("season", season); put("episode", episode); put("origin", origin)
            put("sources", JsonArray(list.map { s ->
                buildJsonObject {
                    put("ident", s.str("ident")); put("filename", s.str("filename")); put("sizeBytes", s.long("sizeBytes"))
                    put("score", s.double("score")); put("verified", true)
                    put("lastSeenAt", Instant.now().toString())
                    put("attributes", buildJsonObject {
                        put("cleanTitle", t.str("title")); put("year", t.int("year"))
                        put("season", season); put("episode", episode)
                        listOf("resolution", "videoCodec", "hdr", "audioCodec", "audioChannels", "quality", "releaseGroup")
                            .forEach { k -> put(k, s.str(k)) }
                        put("audioLangs", s["audioLangs"] ?: JsonArray(emptyList()))
                        put("subLangs", s["subLangs"] ?: JsonArray(emptyList()))
                        put("container", "mkv")
                    })
                }
            }))
        }
    }

    private fun person(id: String): JsonObject {
        val p = data.array("people").firstOrNull { it.str("id") == id } ?: throw ApiError(404, "not_found", "Osoba $id neexistuje")
        val roles = (titles.values.map { it to true } + outside.values.map { it to false })
            .filter { (t, _) -> t.array("cast").any { it.str("personId") == id } }
        return buildJsonObject {
            put("id", id); put("imdbId", p.str("imdbId")); put("name", p.str("name")); put("imagePath", p.str("imagePath"))
            put("partial", p.bool("partial") ?: false)
            put("filmography", JsonArray(roles.map { (t, inCatalog) ->
                buildJsonObject {
                    put("imdbId", t.str("imdbId")); put("title", t.str("title")); put("year", t.int("year"))
                    put("type", t.str("type")); put("inCatalog", inCatalog); put("posterPath", t.str("posterPath"))
                }
            }))
        }
    }

    // ---- Playback -----------------------------------------------------------------------------

    private fun sourceOf(ident: String) = data["sources"]!!.jsonObject.values
        .flatMap { it.jsonArray }.firstOrNull { it.str("ident") == ident }

    /** Each ident streams the file its source names (sample.mkv unless given); the link expires after [linkTtlSeconds]. */
    private fun streamLink(ident: String, sessionId: String?, renewal: Boolean): JsonObject {
        val source = sourceOf(ident) ?: throw ApiError(404, "not_found", "Varianta $ident neexistuje")
        val file = source.str("file") ?: "sample.mkv"
        linkRequestLog += LinkRequest(ident, sessionId, renewal)
        val token = UUID.randomUUID().toString()
        val expires = System.currentTimeMillis() + linkTtlSeconds * 1000
        links[token] = Link(ident, file, expires)
        return buildJsonObject {
            put("ident", ident)
            put("url", "$root/media/$token/$ident.mkv")
            put("expiresAt", Instant.ofEpochMilli(expires).toString())
            put("sizeBytes", File(mediaDir, file).length())
        }
    }

    private fun media(ex: HttpExchange, rest: String) {
        val token = rest.substringBefore('/')
        val link = synchronized(this) { links[token] } ?: throw ApiError(403, "forbidden", "Odkaz neplatí")
        if (synchronized(this) { refuseMediaFor.remove(link.ident) }) throw ApiError(403, "forbidden", "Odkaz byl zrušen")
        if (link.expiresAtMillis < System.currentTimeMillis()) throw ApiError(410, "gone", "Odkaz vypršel")
        sendFile(ex, File(mediaDir, link.file), "video/x-matroska")
    }

    private fun sessionKey(b: Beat) = "${b.imdbId}:${b.season ?: 0}:${b.episode ?: 0}"

    /** Sessions of a user that sent a beat lately and have not stopped or finished. */
    private fun activeSessions(user: String): List<String> {
        val now = System.currentTimeMillis()
        return beats.filter { it.userId == user }.groupBy { it.sessionId }
            .filter { (_, list) ->
                val last = list.maxBy { it.clientSeq }
                now - last.receivedAtMillis < sessionIdleMillis && last.event !in setOf("stop", "finished")
            }
            .map { (id, list) -> id to list.minOf { it.receivedAtMillis } }
            .sortedBy { it.second }.map { it.first }
    }

    private fun heartbeat(user: String, batch: List<JsonObject>): JsonObject {
        var accepted = 0
        var duplicates = 0
        var stopReason: String? = null
        for (raw in batch) {
            val b = raw
            val beat = Beat(
                user, b.str("sessionId")!!, b.int("clientSeq")!!, b.str("imdbId")!!, b.int("season"), b.int("episode"),
                b.double("positionSeconds")!!, b.double("durationSeconds")!!, b.str("state")!!, b.str("event"),
                System.currentTimeMillis(),
            )
            if (beats.any { it.sessionId == beat.sessionId && it.clientSeq == beat.clientSeq }) {
                duplicates++
                continue
            }
            beats += beat
            accepted++
            val p = progress.getOrPut(user) { linkedMapOf() }.getOrPut(sessionKey(beat)) {
                Progress(beat.imdbId, beat.season, beat.episode, 0.0, 0.0, false, 0)
            }
            p.position = beat.positionSeconds
            p.duration = beat.durationSeconds
            p.finished = beat.event == "finished" || (beat.durationSeconds > 0 && beat.positionSeconds / beat.durationSeconds >= 0.9)
            p.updatedAt = System.currentTimeMillis()
            // Streams over the user's quota: the newest sessions are asked to stop.
            val max = user(user)?.int("maxConcurrentStreams") ?: 1
            val active = activeSessions(user)
            if (beat.sessionId in active.drop(max)) stopReason = "Překročen limit souběžných přehrávání ($max)"
        }
        return buildJsonObject {
            put("accepted", accepted); put("duplicates", duplicates)
            put("stop", stopReason != null); put("stopReason", stopReason)
        }
    }

    private fun progressPage(user: String, pageSize: Int, imdbId: String?, includeFinished: Boolean): JsonObject {
        val items = progress[user].orEmpty().values
            .filter { (imdbId == null || it.imdbId == imdbId) && (includeFinished || !it.finished) }
            .sortedByDescending { it.updatedAt }
            .mapNotNull { p ->
                val t = titles[p.imdbId] ?: return@mapNotNull null
                buildJsonObject {
                    put("title", summary(t)); put("season", p.season); put("episode", p.episode)
                    put("positionSeconds", p.position); put("durationSeconds", p.duration)
                    put("percent", if (p.duration > 0) p.position / p.duration * 100 else 0.0)
                    put("finished", p.finished); put("updatedAt", Instant.ofEpochMilli(p.updatedAt).toString())
                }
            }
        return page(items, 1, pageSize)
    }

    /** The episode after the given one; without one, after the user's latest episode, or the first. */
    private fun nextUp(user: String, imdbId: String, season: Int?, episode: Int?): JsonObject {
        val list = episodeList(imdbId)
        val index = if (season != null && episode != null) {
            list.indexOfFirst { (s, e) -> s == season && e.int("episodeNumber") == episode } + 1
        } else {
            val last = progress[user].orEmpty().values.filter { it.imdbId == imdbId }.maxByOrNull { it.updatedAt }
            if (last == null) 0 else {
                val at = list.indexOfFirst { (s, e) -> s == last.season && e.int("episodeNumber") == last.episode }
                if (last.finished) at + 1 else at
            }
        }
        val (s, e) = list.getOrNull(index) ?: throw ApiError(404, "not_found", "Další díl není")
        return buildJsonObject { put("imdbId", imdbId); put("season", s); put("episode", e.int("episodeNumber")); put("name", e.str("name")) }
    }

    private fun release(): JsonObject {
        val r = data["release"]!!.jsonObject
        val file = File(mediaDir, r.str("file")!!)
        val sha = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        return buildJsonObject {
            put("versionCode", r.int("versionCode")); put("versionName", r.str("versionName"))
            put("url", "$root/files/${file.name}"); put("sizeBytes", file.length()); put("sha256", sha)
        }
    }

    // ---- Plumbing -----------------------------------------------------------------------------

    private fun sendJson(ex: HttpExchange, status: Int, value: JsonElement) {
        held.entries.firstOrNull { it.key in ex.requestURI.toString() }?.let { (text, latch) ->
            waiting += text
            latch.await(30, TimeUnit.SECONDS)
        }
        val bytes = value.toString().encodeToByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun sendHtml(ex: HttpExchange, status: Int, body: String) {
        val bytes = "<!doctype html><meta charset=\"utf-8\"><title>Kino</title>$body".encodeToByteArray()
        ex.responseHeaders.set("Content-Type", "text/html; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** A file, or the byte range a Range header asks for. */
    private fun sendFile(ex: HttpExchange, file: File, type: String) {
        if (!file.isFile) throw ApiError(404, "not_found", "Soubor ${file.name} neexistuje")
        val length = file.length()
        val range = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
        ex.responseHeaders.set("Content-Type", type)
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        var start = 0L
        var end = length - 1
        if (range != null) {
            val (a, b) = range.destructured
            if (a.isEmpty()) start = (length - b.toLong()).coerceAtLeast(0) else {
                start = a.toLong()
                if (b.isNotEmpty()) end = minOf(b.toLong(), length - 1)
            }
            if (start >= length) {
                ex.responseHeaders.set("Content-Range", "bytes */$length")
                ex.sendResponseHeaders(416, -1)
                return
            }
            ex.responseHeaders.set("Content-Range", "bytes $start-$end/$length")
        }
        val count = end - start + 1
        ex.sendResponseHeaders(if (range != null) 206 else 200, if (ex.requestMethod == "HEAD") -1 else count)
        if (ex.requestMethod == "HEAD") return
        file.inputStream().use { input ->
            input.skip(start)
            val out = ex.responseBody
            val buffer = ByteArray(16 * 1024)
            var left = count
            while (left > 0) {
                val n = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                if (n < 0) break
                out.write(buffer, 0, n)
                left -= n
            }
            out.close()
        }
    }

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { part ->
            val (k, v) = (part.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
}

private fun Map<String, String>.int(key: String) = this[key]?.toIntOrNull()
private fun JsonElement.str(key: String) = (jsonObject[key] as? JsonPrimitive)?.contentOrNull
private fun JsonElement.int(key: String) = (jsonObject[key] as? JsonPrimitive)?.intOrNull
private fun JsonElement.long(key: String) = (jsonObject[key] as? JsonPrimitive)?.longOrNull
private fun JsonElement.double(key: String) = (jsonObject[key] as? JsonPrimitive)?.doubleOrNull
private fun JsonElement.bool(key: String) = (jsonObject[key] as? JsonPrimitive)?.booleanOrNull
private fun JsonElement.array(key: String): List<JsonObject> = jsonObject[key]?.jsonArray.orEmpty().map { it.jsonObject }
private fun JsonElement.strings(key: String): List<String> = jsonObject[key]?.jsonArray.orEmpty().map { it.jsonPrimitive.content }

/** Starts the stand-in on the port given as the first argument or -Dstandin.port (8080 by default). */
fun main(args: Array<String>) {
    val port = args.firstOrNull() ?: System.getProperty("standin.port") ?: "8080"
    val server = MediaServer().start(port.toInt())
    println("Stand-in media server: ${server.apiUrl} (device confirmation: ${server.root}/device)")
    Thread.currentThread().join()
}
