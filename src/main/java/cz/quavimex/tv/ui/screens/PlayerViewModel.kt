/*
 * Holds the player's screen state in one StateFlow that every method updates by copying the
 * current State. load fetches preferences, sources and next-up info for a request, and loadedKey
 * drops repeated or outdated loads. playNext uses the loaded nextUp to find a source for the
 * following episode and publishes either a ready nextRequest or a message. After acting on
 * nextRequest, the caller is expected to call consumeNext.
 */
package cz.quavimex.tv.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cz.quavimex.tv.data.CatalogRepository
import cz.quavimex.tv.data.KinoError
import cz.quavimex.tv.data.NextUp
import cz.quavimex.tv.data.PlaybackPreferences
import cz.quavimex.tv.data.Source
import cz.quavimex.tv.di.ServiceLocator
import cz.quavimex.tv.player.VariantPicker
import cz.quavimex.tv.ui.PlaybackRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Prepares the source list, playback preferences and next-up metadata for the player. */
class PlayerViewModel(
    private val catalog: CatalogRepository = ServiceLocator.catalog,
) : ViewModel() {
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state
    /**
     * Key of the most recently requested load; it both skips repeat loads and lets a running load
     * notice it has been superseded.
     */
    private var loadedKey: String? = null

    data class State(
        val sources: List<Source> = emptyList(),
        val nextUp: NextUp? = null,
        val preferences: PlaybackPreferences = PlaybackPreferences(),
        val preparingNext: Boolean = false,
        val nextRequest: PlaybackRequest? = null,
        val message: String? = null,
    )

    fun load(request: PlaybackRequest) {
        /**
         * For example, imdbId tt1, season 2, episode 5 gives "tt1:2:5", and a film with no season
         * or episode gives "tt1:null:null".
         */
        val key = "${request.imdbId}:${request.season}:${request.episode}"
        if (loadedKey == key) return
        loadedKey = key
        /**
         * Clears sources and nextUp from the previous title at once, before the new fetch
         * finishes.
         */
        _state.value = State()
        viewModelScope.launch {
            _state.value = _state.value.copy(preferences = ServiceLocator.preferences.read())
            // Only the sources call is wrapped, so a failure there leaves an empty source list
            // rather than ending the coroutine.
            val response = runCatching {
                catalog.sources(request.imdbId, request.season, request.episode)
            }.getOrNull()
            // Next-up info is only requested when a season is present; without one, nextUp stays
            // null and playNext does nothing.
            val next = request.season?.let { catalog.nextUp(request.imdbId, it, request.episode) }
            // A load for a title or episode left meanwhile writes nothing.
            if (loadedKey != key) return@launch
            _state.value = _state.value.copy(sources = response?.sources.orEmpty(), nextUp = next)
        }
    }

    fun updatePreferences(block: (PlaybackPreferences) -> PlaybackPreferences) {
        viewModelScope.launch {
            // The state takes the preferences value that savePreferences returns, not the result
            // of applying block locally.
            val next = catalog.savePreferences(ServiceLocator.preferences, block)
            _state.value = _state.value.copy(preferences = next)
        }
    }

    fun playNext(current: PlaybackRequest) {
        val next = _state.value.nextUp ?: return
        if (_state.value.preparingNext) return
        viewModelScope.launch {
            _state.value = _state.value.copy(preparingNext = true, message = null)
            try {
                val response = catalog.sources(next.imdbId, next.season, next.episode)
                // The current preferences choose among the next episode's sources; a null result
                // means none was acceptable.
                val source = VariantPicker.pickBest(
                    response.sources,
                    _state.value.preferences.toVariantPreference(),
                )
                if (source == null) {
                    _state.value = _state.value.copy(
                        preparingNext = false,
                        message = "K dalšímu dílu se nic nenašlo.",
                    )
                    return@launch
                }
                // The new request keeps the current request's other fields and starts from zero
                // seconds.
                _state.value = _state.value.copy(
                    preparingNext = false,
                    nextRequest = current.copy(
                        ident = source.ident,
                        filename = source.filename,
                        season = next.season,
                        episode = next.episode,
                        startPositionSeconds = 0.0,
                        episodeName = next.name,
                    ),
                )
            } catch (error: KinoError) {
                // Only KinoError is caught here, and its message is shown to the user.
                _state.value = _state.value.copy(
                    preparingNext = false,
                    message = error.message,
                )
            }
        }
    }

    /**
     * Clearing nextRequest keeps an observer from acting on the same next episode twice.
     */
    fun consumeNext() {
        _state.value = _state.value.copy(nextRequest = null)
    }
}
