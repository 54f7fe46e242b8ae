package cz.quavimex.tv.data

import cz.quavimex.tv.playback.InMemoryResumeStore
import cz.quavimex.tv.playback.ResumeStore
import cz.quavimex.tv.playback.pickResume
import cz.quavimex.tv.playback.resumeKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

/**
 * Adapter TV aplikace nad HTTP klientem. Vsechna volani bezi na Dispatchers.IO
 * a vraci data pripravena pro TV obrazovky.
 */
class CatalogRepository(
    private val api: KinoApi,
    private val resume: ResumeStore = InMemoryResumeStore(),
) {
    // Cache stranek katalogovych radku (chart:/genre:).
    // Klic = row reference predane do rowPage.
    private val rowPages = ConcurrentHashMap<String, List<RowItem>>()

    /**
     * Charts with count zero are dropped, and the continue row always gets its own long-press note
     * instead of the server's.
     */
    suspend fun home(): HomeData = withContext(Dispatchers.IO) {
        val h = api.home()
        HomeData(
            rows = h.rows.map { r ->
                CatalogRow(
                    key = r.key,
                    title = r.title,
                    items = r.items.map { RowItem(it.title, it.progressPercent, it.season, it.episode, it.positionSeconds) },
                    note = if (r.kind == "continue") "dlouhý stisk odebere" else r.note,
                    kind = r.kind,
                )
            },
            genres = h.genres,
            charts = h.charts.filter { it.count > 0 },
            tabs = h.tabs,
        )
    }

    /** Vsechny polozky radku; bez `refresh` se vraci stranka z cache, pokud uz je nactena. */
    suspend fun rowPage(key: String, refresh: Boolean = false): List<RowItem> = withContext(Dispatchers.IO) {
        // A cached page is returned without a network call; refresh = true always refetches and
        // replaces the cached entry.
        if (!refresh) rowPages[key]?.let { return@withContext it }
        val page = api.rowPage(key = key)
        page.items.map { RowItem(it.title, it.progressPercent, it.season, it.episode, it.positionSeconds) }
            .also { rowPages[key] = it }
    }

    /** Zahodi nactene stranky radku. */
    fun forgetCachedRows() = rowPages.clear()

    /**
     * Goes through rowPage, so repeated calls reuse the cached "chart:" page until
     * forgetCachedRows.
     */
    suspend fun chart(key: String): List<TitleSummary> =
        rowPage("chart:$key").map { it.title }

    /**
     * Same as chart, but cached under the "genre:" prefix, so a genre and a chart with the same
     * key never collide.
     */
    suspend fun genre(slug: String): List<TitleSummary> =
        rowPage("genre:$slug").map { it.title }

    // ----- Search auto-import -----

    suspend fun discover(query: String): DiscoverResponse = withContext(Dispatchers.IO) {
        api.discover(query)
    }

    suspend fun addTitle(imdbId: String): ImportResult = withContext(Dispatchers.IO) {
        api.addTitle(imdbId)
    }

    suspend fun person(personId: String): PersonDetail = withContext(Dispatchers.IO) {
        api.person(personId)
    }

    suspend fun forget(imdbId: String) {
        resume.forget(imdbId)
        withContext(Dispatchers.IO) { api.forgetProgress(imdbId) }
    }

    /**
     * Postup u vsech epizod serialu naraz, klic = episodeKey(sezona, epizoda).
     * Pri chybe volani vraci prazdnou mapu.
     */
    suspend fun episodeProgress(imdbId: String): Map<String, ProgressItem> = withContext(Dispatchers.IO) {
        // Any failure, including the fetch itself, turns into an empty map, so callers cannot tell
        // an error from a series without progress.
        runCatching {
            // Entries with the same episode key overwrite each other; the last one in the list
            // wins.
            api.progress(100, imdbId, true).items
                .associateBy { episodeKey(it.season, it.episode) }
        }.getOrDefault(emptyMap())
    }

    suspend fun search(query: String): List<TitleSummary> = withContext(Dispatchers.IO) {
        api.search(query).items
    }

    suspend fun detail(imdbId: String): TitleDetail = withContext(Dispatchers.IO) {
        api.titleDetail(imdbId)
    }
    suspend fun setFavorite(imdbId: String, favorite: Boolean): FavoriteState = withContext(Dispatchers.IO) {
        api.setFavorite(imdbId, favorite)
    }

    /**
     * Nacte preference ze serveru a slouci je do lokalniho store; pri chybe
     * site vraci to, co uz lokalni store drzi.
     */
    suspend fun syncPreferences(store: PlaybackPreferencesStore): PlaybackPreferences =
        withContext(Dispatchers.IO) {
            val remote = runCatching { api.preferences() }.getOrNull()
            // A failed fetch leaves the local store untouched; a successful one merges the account
            // values into what the store already holds, so local-only fields survive.
            if (remote == null) store.read() else store.update { PlaybackPreferences.fromAccount(remote, it) }
        }

    suspend fun savePreferences(
        store: PlaybackPreferencesStore,
        block: (PlaybackPreferences) -> PlaybackPreferences,
    ): PlaybackPreferences = withContext(Dispatchers.IO) {
        // The local store is written first, so the user's choice is kept even when the server call
        // below fails or throws.
        val saved = store.update(block)
        // Selhani zapisu k serveru nemaze lokalni volbu.
        runCatching { api.savePreferences(saved.toAccount()) }
        // The caller always gets the locally saved value, never the server's reply.
        saved
    }

    // ----- Detail: sezony/epizody, zdroje, na-priste -----

    suspend fun episodes(imdbId: String, season: Int): List<Episode> = withContext(Dispatchers.IO) {
        api.episodes(imdbId, season)
    }

    suspend fun sources(imdbId: String, season: Int? = null, episode: Int? = null, refresh: Boolean = false): SourcesResponse =
        withContext(Dispatchers.IO) { api.sources(imdbId, season, episode, refresh) }

    /** Null = navaznost nejde zjistit (volani selhalo). */
    suspend fun nextUp(imdbId: String, season: Int? = null, episode: Int? = null): NextUp? =
        withContext(Dispatchers.IO) { runCatching { api.nextUp(imdbId, season, episode) }.getOrNull() }

    // ----- Postup/resume -----

    /**
     * Pozice pro pokracovani: nedokonceny postup ze serveru pro danou epizodu
     * se porovna s lokalni kopii pres pickResume. Pri chybe serveru se pouzije
     * jen lokalni kopie.
     */
    suspend fun resumePosition(imdbId: String, season: Int?, episode: Int?): Double? =
        withContext(Dispatchers.IO) {
            val server =
                runCatching {
                    // Only an unfinished entry for the same season and episode counts; a finished
                    // one yields null, and any failure also yields null, leaving pickResume with
                    // just the local copy.
                    api.progress(100, imdbId).items
                        .firstOrNull { episodeKey(it.season, it.episode) == episodeKey(season, episode) && !it.finished }
                        ?.positionSeconds
                }.getOrNull()
            // A null server position is passed through, so pickResume decides between the two
            // positions.
            pickResume(server, resume.read(resumeKey(imdbId, season, episode)))
        }
}
