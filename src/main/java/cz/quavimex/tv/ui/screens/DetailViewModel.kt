/*
 * Drives a title detail screen: load fetches the title, picks a season and episode, then fetches
 * playable sources, and play turns the chosen source into a PlaybackRequest published through
 * state. All methods share one MutableStateFlow and update it by copying the current State, and
 * coroutines on viewModelScope re-read it after each suspension. Because the selection can change
 * while a fetch is pending, selectEpisode and loadSources check isSelected afterwards and drop
 * results for anything no longer selected. Playback may be asked for before sources arrive; the
 * starting flag carries that request until loadSources finishes and calls play(null).
 */
package cz.quavimex.tv.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cz.quavimex.tv.data.CatalogRepository
import cz.quavimex.tv.data.Episode
import cz.quavimex.tv.data.KinoError
import cz.quavimex.tv.data.PlaybackPreferences
import cz.quavimex.tv.data.ProgressItem
import cz.quavimex.tv.data.Source
import cz.quavimex.tv.data.SourcesResponse
import cz.quavimex.tv.data.TitleDetail
import cz.quavimex.tv.di.ServiceLocator
import cz.quavimex.tv.player.VariantPicker
import cz.quavimex.tv.ui.PlaybackRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The repository defaults to the one from ServiceLocator but can be passed in, and every catalog
 * call below goes through it.
 */
class DetailViewModel(
    private val catalog: CatalogRepository = ServiceLocator.catalog,
) : ViewModel() {

    /**
     * Immutable snapshot of the screen; loading starts true so the first emission shows loading
     * before load has run.
     */
    data class State(
        val loading: Boolean = true,
        val detail: TitleDetail? = null,
        val episodes: List<Episode> = emptyList(),
        val episodeProgress: Map<String, ProgressItem> = emptyMap(),
        val selectedSeason: Int? = null,
        val selectedEpisode: Int? = null,
        val sources: SourcesResponse? = null,
        val sourcesLoading: Boolean = false,
        val resumeSeconds: Double? = null,
        val error: String? = null,
        val sourcesError: String? = null,
        /** Přehrávání se spustí, jakmile budou zdroje načtené. */
        val starting: Boolean = false,
        /** Požadavek na spuštění přehrávání. */
        val launch: PlaybackRequest? = null,
        val forgotten: Boolean = false,
        val preferences: PlaybackPreferences = PlaybackPreferences(),
        /** Poslední epizoda sledovaná v tomto titulu. */
        val lastWatched: ProgressItem? = null,
        val favorite: Boolean = false,
    )

    /**
     * Only this class writes the flow, and every write is a copy of the current value or, in load,
     * a fresh State.
     */
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    fun load(imdbId: String, season: Int?, episode: Int?) {
        viewModelScope.launch {
            val prefs = ServiceLocator.preferences.read()
            // A fresh State drops detail, sources and any earlier error, so results from a
            // previous title cannot remain on screen.
            _state.value = State(
                loading = true,
                selectedSeason = season,
                selectedEpisode = episode,
                preferences = prefs,
            )
            try {
                val detail = catalog.detail(imdbId)
                val isTv = detail.type == "tv"
                // With no season given, the first listed season is used; a title with no seasons
                // leaves this null and no episodes are fetched.
                val initialSeason = season ?: detail.seasons.firstOrNull()?.seasonNumber

                val episodes = if (isTv && initialSeason != null) {
                    // A failed episode fetch gives an empty list instead of failing the whole
                    // load.
                    runCatching { catalog.episodes(imdbId, initialSeason) }.getOrElse { emptyList() }
                } else emptyList()
                val progress = if (isTv) catalog.episodeProgress(imdbId) else emptyMap()
                // The progress entry with the latest updatedAt becomes lastWatched; an empty map
                // gives null.
                val lastWatched = progress.values.maxByOrNull { it.updatedAt }

                // Výchozí výběr = další nedokoukaný díl (ne automaticky první epizoda).
                val next = if (isTv && episode == null) catalog.nextUp(imdbId) else null
                // Example: no arguments, seasons 1 and 2, next-up S2E3 gives effectiveSeason 2,
                // episodes for season 2 and selected episode 3.
                val effectiveSeason = season ?: next?.season ?: initialSeason
                val effectiveEpisodes: List<Episode> = if (effectiveSeason != null
                    && effectiveSeason != initialSeason
                ) {
                    // If the other season's episodes fail to load, the list for initialSeason is
                    // kept.
                    runCatching { catalog.episodes(imdbId, effectiveSeason) }.getOrElse { episodes }
                } else episodes
                // Next-up's episode is used only when it lies in the chosen season, so an explicit
                // season with next-up elsewhere falls back to the list's first episode.
                val preferredEpisode = episode ?: next?.takeIf { it.season == effectiveSeason }?.episode
                // An explicit episode wins over next-up in the chosen season. Otherwise the first
                // episode of the list is used, or null when the list is empty.
                val finalEpisode = preferredEpisode ?: effectiveEpisodes.firstOrNull()?.episodeNumber

                _state.value = _state.value.copy(
                    loading = false,
                    detail = detail,
                    episodes = effectiveEpisodes,
                    episodeProgress = progress,
                    selectedSeason = effectiveSeason,
                    selectedEpisode = finalEpisode,
                    resumeSeconds = catalog.resumePosition(imdbId, effectiveSeason, finalEpisode),
                    lastWatched = lastWatched,
                    favorite = detail.favorite,
                )

                // Only a KinoError thrown by any catalog call above is caught, and it turns the
                // whole load into an error state.
                loadSources(imdbId, effectiveSeason, finalEpisode)
            } catch (e: KinoError) {
                _state.value = _state.value.copy(loading = false, error = e.message)
            }
        }
    }

    /** Optimisticky přepne oblíbené; při chybě vrátí zpět. */
    fun toggleFavorite(imdbId: String) {
        // The revert sets the opposite of next instead of re-reading state.
        val next = !_state.value.favorite
        _state.value = _state.value.copy(favorite = next)
        viewModelScope.launch {
            runCatching { catalog.setFavorite(imdbId, next) }
                .onFailure { _state.value = _state.value.copy(favorite = !next) }
        }
    }

    fun selectSeason(imdbId: String, season: Int) {
        viewModelScope.launch {
            // Season change always selects the first episode, or null for an empty or failed list.
            val episodes = runCatching { catalog.episodes(imdbId, season) }.getOrElse { emptyList() }
            val firstEpisode = episodes.firstOrNull()?.episodeNumber
            _state.value = _state.value.copy(
                episodes = episodes,
                selectedSeason = season,
                selectedEpisode = firstEpisode,
                resumeSeconds = catalog.resumePosition(imdbId, season, firstEpisode),
            )
            loadSources(imdbId, season, firstEpisode)
        }
    }

    fun selectEpisode(imdbId: String, season: Int?, episode: Int, thenPlay: Boolean = false) {
        // Set synchronously so isSelected below already sees this episode; the state's
        // selectedSeason is not changed, so season must match it or nothing loads.
        _state.value = _state.value.copy(selectedEpisode = episode, starting = thenPlay)
        viewModelScope.launch {
            val resume = catalog.resumePosition(imdbId, season, episode)
            // An episode left for another meanwhile writes nothing and loads no sources.
            if (!isSelected(imdbId, season, episode)) return@launch
            _state.value = _state.value.copy(resumeSeconds = resume)
            loadSources(imdbId, season, episode, playWhenReady = thenPlay)
        }
    }

    /** Načte zdroje pro daný titul a díl; s [playWhenReady] po načtení spustí přehrávání. */
    fun loadSources(
        imdbId: String,
        season: Int?,
        episode: Int?,
        refresh: Boolean = false,
        playWhenReady: Boolean = false,
    ) {
        viewModelScope.launch {
            // Clearing sourcesError here means a successful fetch leaves no stale error.
            _state.value = _state.value.copy(sourcesLoading = true, sourcesError = null)
            try {
                // Fetched before the state is read, so what changed meanwhile (a forget) is kept.
                val sources = catalog.sources(imdbId, season, episode, refresh)
                // An answer for a title or episode no longer selected is dropped, however it ends.
                if (!isSelected(imdbId, season, episode)) return@launch
                _state.value = _state.value.copy(sources = sources, sourcesLoading = false)
            } catch (e: KinoError.NoSources) {
                if (!isSelected(imdbId, season, episode)) return@launch
                _state.value = _state.value.copy(
                    sourcesLoading = false,
                    sources = null,
                    sourcesError = e.message,
                    starting = false,
                )
            } catch (e: KinoError) {
                if (!isSelected(imdbId, season, episode)) return@launch
                _state.value = _state.value.copy(
                    sourcesLoading = false,
                    sourcesError = e.message,
                    starting = false,
                )
            }
            // This runs after a failure too; play then keeps the existing sourcesError because it
            // only sets its own message when none is set.
            if (playWhenReady || _state.value.starting) {
                play(null)
            }
        }
    }

    /**
     * A null detail never matches, so results arriving before load completes are dropped.
     */
    private fun isSelected(imdbId: String, season: Int?, episode: Int?) = _state.value.let {
        it.detail?.imdbId == imdbId && it.selectedSeason == season && it.selectedEpisode == episode
    }

    /** Bez [source] vybere nejlepší variantu a naplánuje spuštění přehrávání. */
    fun play(source: Source?, fromStart: Boolean = false) {
        val state = _state.value
        val detail = state.detail ?: return
        val sources = state.sources?.sources.orEmpty()
        // Only the automatic choice waits for loading sources; an explicit source starts at once.
        if (source == null) {
            // zdroje se ještě načítají: přehraje se až po jejich načtení
            if (state.sourcesLoading) {
                _state.value = state.copy(starting = true)
                return
            }
        }
        // With no sources loaded, sources is empty and pickBest decides what to return for an
        // empty list.
        val picked = source ?: VariantPicker.pickBest(sources, state.preferences.toVariantPreference())
        if (picked == null) {
            _state.value = state.copy(
                sourcesError = state.sourcesError ?: "Nenašla se žádná použitelná varianta.",
                starting = false,
            )
            return
        }
        // The episode lookup only supplies a display name, which is null if the selected number is
        // not in the list.
        val episode = state.episodes.firstOrNull { it.episodeNumber == state.selectedEpisode }
        // Season and episode are sent only for titles whose type is "tv"; starting is cleared
        // because the request is now issued.
        _state.value = state.copy(
            starting = false,
            launch = PlaybackRequest(
                imdbId = detail.imdbId,
                title = detail.title,
                ident = picked.ident,
                filename = picked.filename,
                season = if (detail.type == "tv") state.selectedSeason else null,
                episode = if (detail.type == "tv") state.selectedEpisode else null,
                startPositionSeconds = if (fromStart) 0.0 else state.resumeSeconds ?: 0.0,
                episodeName = episode?.name,
                runtimeMinutes = detail.runtime,
            ),
        )
    }

    fun consumeLaunch() {
        // Resets launch to null; play sets it again when playback is next requested.
        _state.value = _state.value.copy(launch = null)
    }

    fun forget(imdbId: String) {
        viewModelScope.launch {
            // The result of forget is ignored, so the local progress is cleared even if the call
            // fails; lastWatched and sources stay as they are.
            runCatching { catalog.forget(imdbId) }
            _state.value = _state.value.copy(
                resumeSeconds = null,
                episodeProgress = emptyMap(),
                forgotten = true,
            )
        }
    }
}
