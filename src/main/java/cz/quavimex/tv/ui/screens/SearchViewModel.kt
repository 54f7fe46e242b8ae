/*
 * Drives a search screen through one StateFlow of State, with searches debounced and cancellable.
 * Each query change cancels the previous job. After a 400 ms pause, the job searches the catalog,
 * then runs discovery, and writes both outcomes in a single state update. Separately, add imports
 * one discovered title at a time: the importing field marks the title in progress and blocks
 * further adds until it is cleared.
 */
package cz.quavimex.tv.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cz.quavimex.tv.data.CatalogRepository
import cz.quavimex.tv.data.DiscoveredTitle
import cz.quavimex.tv.data.KinoError
import cz.quavimex.tv.data.TitleSummary
import cz.quavimex.tv.di.ServiceLocator
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SearchViewModel(private val catalog: CatalogRepository = ServiceLocator.catalog) : ViewModel() {

    data class State(
        val query: String = "",
        val results: List<TitleSummary> = emptyList(),    // z katalogu
        val discovered: List<DiscoveredTitle> = emptyList(), // skutečně nové (zdroj; mimo katalog)
        val discoverySource: String? = null,
        val loading: Boolean = false,
        val importing: String? = null,                    // imdbId právě přidávaného titulu
        val error: String? = null,
        val discoverError: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    private var pending: Job? = null

    /**
     * Results from the previous query stay visible until the new job replaces them; only the error
     * is cleared at once.
     */
    fun onQueryChange(query: String) {
        _state.value = _state.value.copy(query = query, error = null)
        pending?.cancel()
        // Length is checked after trimming, so " a " clears everything without searching, while "
        // ab " searches for "ab".
        if (query.trim().length < 2) {
            _state.value = _state.value.copy(results = emptyList(), discovered = emptyList(), loading = false, discoverError = null)
            return
        }
        pending = viewModelScope.launch {
            delay(400)
            _state.value = _state.value.copy(loading = true)
            val q = query.trim()
            // Hledání v katalogu a pak objevování nových titulů ve zdrojích.
            val local = runCatching { catalog.search(q) }
            // Discovery runs after the catalog search finishes and still runs if that search
            // failed, so each list can succeed or fail on its own.
            val disc = runCatching { catalog.discover(q) }
            // runCatching also catches the cancellation by a newer query: that job writes nothing.
            ensureActive()
            // Only KinoError messages are surfaced; other failures leave an empty list with a null
            // error. The source comes from the unfiltered list, so it can be set even when every
            // discovered item is already in the catalog.
            _state.value = _state.value.copy(
                results = local.getOrElse { emptyList() },
                discovered = disc.getOrNull()?.items.orEmpty().filter { !it.inCatalog },
                discoverySource = disc.getOrNull()?.items?.firstOrNull()?.source,
                loading = false,
                error = (local.exceptionOrNull() as? KinoError)?.message,
                discoverError = (disc.exceptionOrNull() as? KinoError)?.message,
            )
        }
    }

    /** Přidat objevený titul do katalogu serveru. */
    fun add(title: DiscoveredTitle, onAdded: (String) -> Unit) {
        // A tap while an import is running is ignored rather than queued.
        if (_state.value.importing != null) return
        viewModelScope.launch {
            _state.value = _state.value.copy(importing = title.imdbId, discoverError = null)
            try {
                catalog.addTitle(title.imdbId)
                _state.value = _state.value.copy(importing = null)
                // The callback runs only after importing is cleared, so the screen is free to add
                // again when it fires.
                onAdded(title.imdbId)
            } catch (e: KinoError) {
                _state.value = _state.value.copy(importing = null, discoverError = e.message)
            }
        }
    }
}
