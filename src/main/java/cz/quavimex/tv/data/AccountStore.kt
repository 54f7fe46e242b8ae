package cz.quavimex.tv.data

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import java.util.UUID

/**
 * Holds the signed-in accounts (per-account session tokens) + the active selection, in Jetpack DataStore
 * as one JSON blob:
 *  - add/remove/switch by userId; refresh updates only tokens;
 *  - `withRefreshLock` serialises a refresh and re-checks "did another holder of the refresh token already
 *    refresh?" after acquiring the lock, so concurrent 401s reuse one refreshed token.
 */
class AccountStore(private val context: Context) {

    private val stateKey = stringPreferencesKey("accounts")
    private val installKey = stringPreferencesKey("device_install_id")
    /**
     * ignoreUnknownKeys lets a stored blob carrying extra fields still decode instead of falling
     * back to an empty state.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val refreshMutex = Mutex()

    val stateFlow: Flow<AccountsState> = context.dataStore.data.map { decode(it[stateKey]) }
    val activeAccountFlow: Flow<Account?> = stateFlow.map { it.active }

    private fun decode(raw: String?): AccountsState =
        if (raw == null) AccountsState() else try { json.decodeFromString(AccountsState.serializer(), raw) } catch (_: Throwable) { AccountsState() }

    suspend fun state(): AccountsState = decode(context.dataStore.data.first()[stateKey])
    suspend fun accounts(): List<Account> = state().accounts
    suspend fun active(): Account? = state().active
    suspend fun accessToken(): String? = active()?.accessToken
    suspend fun refreshToken(): String? = active()?.refreshToken
    suspend fun isPaired(): Boolean = active() != null

    private suspend fun mutate(transform: (AccountsState) -> AccountsState): AccountsState {
        var result = AccountsState()
        // Decoding and transforming inside edit reads the latest stored value in the same
        // transaction, so concurrent mutations are applied one after another and none is lost.
        context.dataStore.edit { prefs -> result = transform(decode(prefs[stateKey])); prefs[stateKey] = json.encodeToString(AccountsState.serializer(), result) }
        return result
    }

    /** Add or replace an account. */
    suspend fun add(account: Account): AccountsState = mutate { it.upsert(account) }

    /** Persist a refreshed token pair for `userId`. */
    suspend fun saveTokens(userId: String, tokens: TokenPair): AccountsState =
        mutate { it.withTokens(userId, tokens.accessToken, tokens.refreshToken) }

    /** Switch the active account. */
    suspend fun switchTo(userId: String): AccountsState = mutate { it.switchTo(userId) }

    suspend fun remove(userId: String): AccountsState = mutate { it.remove(userId) }

    /** A stable per-install device id (generated once, persisted). */
    suspend fun deviceInstallId(): String {
        val store = context.dataStore
        // Read and write are separate steps, so two first-time callers racing here can each
        // generate a different id, and the later write wins.
        val existing = store.data.first()[installKey]
        if (existing != null) return existing
        val fresh = "atv-" + UUID.randomUUID().toString()
        store.edit { it[installKey] = fresh }
        return fresh
    }

    /**
     * Serialise a refresh: at most one holds the lock; `previousAccessToken` is compared to the latest
     * token *after* acquiring the lock so a concurrent holder's refreshed token is reused rather than
     * refreshing a second time.
     */
    suspend fun <T> withRefreshLock(previousAccessToken: String?, block: suspend (refreshedByOther: Boolean) -> T): T {
        // The mutex is per instance, so serialising refreshes relies on all callers sharing one
        // AccountStore.
        refreshMutex.withLock {
            // Compared after the lock is taken, so a caller that waited behind another refresh
            // sees the token that one saved and gets true instead of refreshing again. If both
            // values are null (no active account), this is false.
            val refreshedByOther = accessToken() != previousAccessToken
            return block(refreshedByOther)
        }
    }
}
