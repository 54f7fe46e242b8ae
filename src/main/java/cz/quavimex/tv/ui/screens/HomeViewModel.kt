package cz.quavimex.tv.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cz.quavimex.tv.data.AndroidRelease
import cz.quavimex.tv.data.CatalogRepository
import cz.quavimex.tv.data.CatalogRow
import cz.quavimex.tv.data.ChartTag
import cz.quavimex.tv.data.GenreTag
import cz.quavimex.tv.data.HomeTab
import cz.quavimex.tv.data.KinoError
import cz.quavimex.tv.data.RowItem
import cz.quavimex.tv.di.ServiceLocator
import cz.quavimex.tv.update.UpdateResult
import cz.quavimex.tv.update.updateAvailable
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * Home screen state: the catalog rows plus the contents of the home tabs.
 */
class HomeViewModel(
    private val catalog: CatalogRepository = ServiceLocator.catalog,
) : ViewModel() {

    sealed interface State {
        data object Loading : State
        data class Ready(
            val rows: List<CatalogRow>,
            val genres: List<GenreTag>,
            val charts: List<ChartTag>,
            val tabs: List<HomeTab>,
        ) : State
        data class Failed(val message: String) : State
    }

    /** One tab's lazily-loaded titles. Loaded on first visit, cleared on refresh. */
    sealed interface TabState {
        data object Loading : TabState
        data class Ready(val items: List<RowItem>) : TabState
        data class Failed(val message: String) : TabState
    }

    private val _state = MutableStateFlow<State>(State.Loading)
    val state: StateFlow<State> = _state

    /** Loaded tab contents, keyed by tab key. */
    private val _tabs = MutableStateFlow<Map<String, TabState>>(emptyMap())
    val tabs: StateFlow<Map<String, TabState>> = _tabs

    /** The version a newer build offers; null = we're current (or haven't looked). */
    private val _update = MutableStateFlow<AndroidRelease?>(null)
    val update: StateFlow<AndroidRelease?> = _update

    /** Progress or result of an update install, shown on the Home screen. */
    private val _updateMessage = MutableStateFlow<String?>(null)
    val updateMessage: StateFlow<String?> = _updateMessage

    /** Ask the API whether a newer build exists. */
    fun checkForUpdate() {
        viewModelScope.launch {
            // Keeps the release only when updateAvailable accepts it against 41; otherwise the
            // value resets to null.
            _update.value = ServiceLocator.api.latestRelease()
                .takeIf { updateAvailable(41, it) }
        }
    }

    fun installUpdate() {
        // Does nothing until checkForUpdate has found a newer release.
        val release = _update.value ?: return
        viewModelScope.launch {
            _updateMessage.value = "Stahuji ${release.versionName}…"
            _updateMessage.value = when (val r = ServiceLocator.updater.downloadAndInstall(release)) {
                // Handed means installation waits for the user to confirm on screen.
                UpdateResult.Handed -> "Potvrď instalaci na obrazovce."
                is UpdateResult.Failed -> r.message
            }
        }
    }

    // The user the current Home data was loaded for.
    private var loadedFor: String? = null

    private var loading: Job? = null

    /** Parent of the tab loads, so a refresh can cancel them. */
    private val tabLoads = SupervisorJob(viewModelScope.coroutineContext.job)

    /** (Re)load Home when the signed-in account changes, otherwise leave the cache alone. */
    fun ensureLoaded(userId: String?) {
        if (_state.value is State.Ready && loadedFor == userId) return
        refresh(userId)
    }

    /**
     * Defaults to the user the current data was loaded for, so a plain refresh keeps the same
     * account.
     */
    fun refresh(userId: String? = loadedFor) {
        // A load still running belongs to an earlier refresh (another account, maybe): it is
        // cancelled so it can't finish last.
        loading?.cancel()
        loading = viewModelScope.launch {
            _state.value = State.Loading
            // Tab contents belong to the previous load, so they are dropped, their loads cancelled,
            // and refetched on the next openTab.
            _tabs.value = emptyMap()
            tabLoads.cancelChildren()
            // Forget row caches before loading.
            catalog.forgetCachedRows()
            // A failed preference sync is swallowed so the catalog still loads.
            runCatching { catalog.syncPreferences(ServiceLocator.preferences) }
            // Only KinoError becomes Failed; any other exception escapes the coroutine and leaves
            // the state at Loading.
            _state.value = try {
                val home = catalog.home()
                // Recorded only after home() succeeds, so a failed load leaves ensureLoaded free
                // to retry for the same user.
                loadedFor = userId
                State.Ready(home.rows, home.genres, home.charts, home.tabs)
            } catch (e: KinoError) {
                // A cancelled load can end in a KinoError too; it writes nothing.
                ensureActive()
                State.Failed(e.message ?: "Katalog se nepodařilo načíst")
            }
        }
    }

    /** Fetch a tab's titles the first time it is visited; a ready tab is not refetched. */
    fun openTab(key: String) {
        // Loading and Failed tabs fall through, so a repeat visit during a fetch starts a second
        // request and a failed tab retries.
        if (_tabs.value[key] is TabState.Ready) return
        _tabs.value = _tabs.value + (key to TabState.Loading)
        viewModelScope.launch(tabLoads) {
            val result: TabState = try {
                TabState.Ready(catalog.rowPage(key))
            } catch (e: KinoError) {
                TabState.Failed(e.message ?: "Kategorie se nenačetla")
            }
            // A load cancelled by a refresh writes nothing.
            ensureActive()
            // Reads the map again after the fetch instead of reusing the earlier snapshot, so tabs
            // updated meanwhile are kept.
            _tabs.value = _tabs.value + (key to result)
        }
    }

    /** Remove a title from the catalog rows and refresh. */
    fun forget(item: RowItem) {
        viewModelScope.launch {
            // The refresh runs even when forgetting fails.
            runCatching { catalog.forget(item.title.imdbId) }
            refresh()
        }
    }
}
