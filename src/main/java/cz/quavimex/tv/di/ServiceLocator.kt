package cz.quavimex.tv.di

import android.content.Context
import cz.quavimex.tv.data.Account
import cz.quavimex.tv.data.AccountStore
import cz.quavimex.tv.data.CatalogRepository
import cz.quavimex.tv.data.KinoApi
import cz.quavimex.tv.data.PlaybackPreferencesStore
import cz.quavimex.tv.playback.InMemoryResumeStore
import cz.quavimex.tv.playback.ResumeStore
import cz.quavimex.tv.update.ApkUpdater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * A small hand-rolled service locator. Everything is lazy and built against
 * [appContext], the application context.
 */
object ServiceLocator {
    /**
     * Set by init; reading any lazy store below that uses it before init throws.
     */
    private lateinit var appContext: Context

    private val activeAccountState = MutableStateFlow<Account?>(null)

    /** The signed-in account, refreshed after every account change. */
    val activeAccount: StateFlow<Account?> = activeAccountState

    val accounts: AccountStore by lazy { AccountStore(appContext) }
    val api: KinoApi by lazy {
        // The JVM property kino.baseUrl points the app at another server (runs and tests use the
        // stand-in on this machine); without it the app talks to its own server.
        val baseUrl = System.getProperty("kino.baseUrl") ?: "https://media-server.example/api"
        KinoApi(baseUrl.trimEnd('/'), accounts) { refreshActiveAccount() }
    }
    val resume: ResumeStore by lazy { InMemoryResumeStore() }
    val catalog: CatalogRepository by lazy { CatalogRepository(api, resume) }
    val preferences: PlaybackPreferencesStore by lazy { PlaybackPreferencesStore(appContext) }
    val updater: ApkUpdater by lazy { ApkUpdater(appContext) }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun init(context: Context) {
        // Keeps the application context, so no Activity is held for the life of the process.
        appContext = context.applicationContext
    }

    fun refreshActiveAccount() {
        // Runs on the shared Default scope; its SupervisorJob keeps one failed refresh from
        // cancelling later ones.
        scope.launch { activeAccountState.value = accounts.active() }
    }

    /**
     * Order matters: switch on the server first, then drop the previous account's resume points,
     * then publish the new active account.
     */
    suspend fun switchAccount(userId: String) {
        api.switchTo(userId)
        resume.clear()
        activeAccountState.value = accounts.active()
    }

    suspend fun signOut(userId: String) {
        api.signOut(userId)
        resume.clear()
        activeAccountState.value = accounts.active()
    }
}
