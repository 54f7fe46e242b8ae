/*
 * Starts the app's screen flow: it waits for a pairing check, then shows one screen at a time from
 * a hand-rolled back stack of Screen values held in a NavState. Each screen's callbacks replace
 * that state through push, resetTo, back or replaceTop, and recomposition then draws the new top.
 * A saveable state holder keys each screen's remembered state by stack depth plus screen identity,
 * and the system back handler drops the outgoing entry. Watching the active account sends the user
 * back to pairing once an account that had been seen disappears. Until the stack exists, only a
 * loading message shows.
 */
package cz.quavimex.tv.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cz.quavimex.tv.di.ServiceLocator
import cz.quavimex.tv.ui.components.LoadingState
import cz.quavimex.tv.ui.screens.AccountsScreen
import cz.quavimex.tv.ui.screens.ChartScreen
import cz.quavimex.tv.ui.screens.DetailScreen
import cz.quavimex.tv.ui.screens.GenreScreen
import cz.quavimex.tv.ui.screens.HomeScreen
import cz.quavimex.tv.ui.screens.PairingScreen
import cz.quavimex.tv.ui.screens.PersonScreen
import cz.quavimex.tv.ui.screens.PlayerScreen
import cz.quavimex.tv.ui.screens.SearchScreen

@Composable
fun KinoNavHost() {
    // null until the pairing check has finished
    val paired by produceState<Boolean?>(null) {
        // The active account is refreshed before isPaired is read, and the value is set only after
        // both calls return, so the null "still checking" state lasts until then.
        ServiceLocator.refreshActiveAccount()
        value = ServiceLocator.accounts.isPaired()
    }

    // Null means the start screen has not been chosen yet; the paired effect sets it once, and
    // afterwards only screen callbacks and the account effect replace it.
    var nav by remember { mutableStateOf<NavState?>(null) }
    val holder = rememberSaveableStateHolder()
    val activeAccount by ServiceLocator.activeAccount.collectAsStateWithLifecycle()
    // Guards the reset below: a null active account before any account has been seen must not send
    // the user to pairing, only a change from an account to none.
    var hadAccount by remember { mutableStateOf(false) }

    // Reruns on every activeAccount change; it does nothing while nav is still null or already on
    // Pairing, so the stack is not reset twice.
    LaunchedEffect(activeAccount) {
        val current = nav
        if (activeAccount != null) {
            hadAccount = true
        } else if (hadAccount && current != null && current.current !is Screen.Pairing) {
            // The active account went away: fall back to pairing.
            nav = current.resetTo(Screen.Pairing())
        }
    }

    LaunchedEffect(paired) {
        // The nav == null check makes this a one-shot start: a later change of paired never
        // overwrites a stack the user has built. For example, paired == true gives a stack holding
        // only Home.
        if (paired != null && nav == null) {
            nav = NavState.of(if (paired == true) Screen.Home else Screen.Pairing())
        }
    }

    val context = LocalContext.current
    // May be null if no Activity is found in the context chain, in which case backing out of the
    // root does nothing.
    val activity = context.findActivity()

    // Hand-rolled back stack; backing out of the root screen finishes the activity.
    BackHandler(enabled = nav != null) {
        val current = nav
        // A null from back() is treated as being at the root, so the activity is finished instead
        // of navigating.
        val next = current?.back()
        if (current == null || next == null) {
            activity?.finish()
        } else {
            // Drop the outgoing screen's saved state.
            holder.removeState(current.stateKey())
            nav = next
        }
    }

    val state = nav
    val screen = state?.current
    // Covers both the pairing check still running and the start effect not having built the stack
    // yet.
    if (state == null || screen == null) {
        LoadingState("Startuji…")
        return
    }

    // Scopes the screen's saved values to this key, so returning to a lower screen restores its
    // own state rather than another screen's.
    holder.SaveableStateProvider(state.stateKey()) {
        when (screen) {
            is Screen.Pairing -> PairingScreen(
                onPaired = { nav = state.resetTo(Screen.Home) },
                onCancel = if (screen.adding) {
                    { nav = state.resetTo(Screen.Accounts) }
                } else null,
            )
            Screen.Home -> HomeScreen(
                onSelect = { item ->
                    nav = state.push(Screen.Detail(item.title.imdbId, item.season, item.episode))
                },
                onSearch = { nav = state.push(Screen.Search) },
                onAccounts = { nav = state.push(Screen.Accounts) },
                onGenre = { g -> nav = state.push(Screen.Genre(g.slug, g.label)) },
                onChart = { c -> nav = state.push(Screen.Chart(c.key, c.label)) },
            )
            Screen.Search -> SearchScreen(onSelect = { nav = state.push(Screen.Detail(it)) })
            is Screen.Genre -> GenreScreen(
                slug = screen.slug, label = screen.label,
                onSelect = { nav = state.push(Screen.Detail(it)) },
            )
            is Screen.Chart -> ChartScreen(
                key = screen.key, label = screen.label,
                onSelect = { nav = state.push(Screen.Detail(it)) },
            )
            is Screen.Person -> PersonScreen(
                personId = screen.personId, name = screen.name,
                onSelect = { nav = state.push(Screen.Detail(it)) },
            )
            // When the last account is signed out, the stack is reset to Pairing with nothing
            // stacked above it.
            Screen.Accounts -> AccountsScreen(
                onAdd = { nav = state.push(Screen.Pairing(adding = true)) },
                onSwitched = { nav = state.resetTo(Screen.Home) },
                onNoAccountsLeft = { nav = state.resetTo(Screen.Pairing()) },
            )
            is Screen.Detail -> DetailScreen(
                imdbId = screen.imdbId,
                season = screen.season,
                episode = screen.episode,
                onPlay = { req -> nav = state.push(Screen.Playing(req)) },
                onPerson = { p -> nav = state.push(Screen.Person(p.id, p.name)) },
                onGenre = { g -> nav = state.push(Screen.Genre(g.slug, g.label)) },
            )
            is Screen.Playing -> {
                val req = screen.request
                // Keyed by episode so switching episodes starts a fresh player
                key(req.imdbId, req.season, req.episode) {
                    // Closing pops the player, falling back to Home if nothing is below it
                    PlayerScreen(
                        request = req,
                        onClose = { nav = state.back() ?: state.resetTo(Screen.Home) },
                        onSwitch = { next -> nav = state.replaceTop(Screen.Playing(next)) },
                    )
                }
            }
        }
    }
}

/**
 * Keys must be unique per screen instance, or two screens would share saved state; the same title
 * at a different season or episode gets its own key, and the same screen twice on the stack gets
 * one for each depth.
 */
private fun NavState.stateKey(): String = "${stack.size}:" + current.stateKey()

/**
 * Both Pairing variants map to "pairing". Example: a Detail with season 2 and episode 3 at stack
 * size 4 yields "4:detail:<imdbId>:2:3"; a null season or episode is interpolated as the text
 * "null".
 */
private fun Screen.stateKey(): String = when (this) {
    is Screen.Pairing -> "pairing"
    Screen.Home -> "home"
    Screen.Accounts -> "accounts"
    Screen.Search -> "search"
    is Screen.Genre -> "genre:$slug"
    is Screen.Chart -> "chart:$key"
    is Screen.Person -> "person:$personId"
    is Screen.Detail -> "detail:$imdbId:$season:$episode"
    is Screen.Playing -> "playing:${request.imdbId}:${request.season}:${request.episode}"
}

/**
 * Unwraps ContextWrapper layers through baseContext until an Activity appears, returning null once
 * it reaches a context that is not a wrapper.
 */
private fun Context.findActivity(): Activity? {
    var ctx = this
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}
