package cz.quavimex.tv

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cz.quavimex.tv.di.ServiceLocator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Several accounts, switching, signing out, and a forced sign-out when refresh is refused. */
@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = startApp(compose) {
        StandIn.signIn("u1")
        StandIn.signIn("u2")
    }

    private fun openAccounts() {
        compose.waitForText("Novinky")
        compose.waitFor { runCatching { compose.onNodeWithContentDescription("petr@example.cz").assertExists() }.isSuccess }
        compose.onNodeWithContentDescription("petr@example.cz").performClick()
        compose.waitForText("petr@example.cz (vybraný)")
    }

    @Test
    fun switchAndSignOutUntilPairing() {
        openAccounts()
        compose.onNodeWithText("Vybrat").performClick()
        compose.waitFor { runCatching { compose.onNodeWithContentDescription("Jana").assertExists() }.isSuccess }
        assertEquals("u1", runBlocking { ServiceLocator.accounts.active() }!!.userId)
        compose.onNodeWithContentDescription("Jana").performClick()
        compose.waitForText("Jana (vybraný)")
        val jana = runBlocking { ServiceLocator.accounts.active() }!!.refreshToken
        compose.onAllNodesWithText("Odhlásit").onFirst().performClick()
        compose.waitFor { compose.onAllNodesWithText("Jana (vybraný)").fetchSemanticsNodes().isEmpty() }
        // The server's refresh token of a signed-out account no longer works.
        assertFalse(StandIn.server.refreshTokenValid(jana))
        compose.onAllNodesWithText("Odhlásit").onLast().performClick()
        compose.waitForText("Spáruj televizi")
        assertTrue(runBlocking { ServiceLocator.accounts.accounts() }.isEmpty())
    }

    @Test
    fun addingAnAccountPairsAgainAndCanGoBack() {
        openAccounts()
        compose.onNodeWithText("Přidat účet").performClick()
        compose.waitForText("Spáruj televizi")
        compose.onNodeWithText("Zpět").performClick()
        compose.waitForText("Účty")
        compose.onNodeWithText("Přidat účet").performClick()
        compose.waitFor { compose.shownUserCode() != null }
        StandIn.confirm(compose.shownUserCode()!!, "u1")
        compose.waitForText("Novinky")
        assertEquals("u1", runBlocking { ServiceLocator.accounts.active() }!!.userId)
    }

    @Test
    fun refusedRefreshSignsOutAndReturnsToPairing() {
        compose.waitForText("Novinky")
        StandIn.server.revokeAll("u2")
        compose.onNodeWithContentDescription("Obnovit katalog").performClick()
        compose.waitFor { runBlocking { ServiceLocator.accounts.accounts() }.none { it.userId == "u2" } }
        // u1 is still stored, so the app stays signed in with it.
        compose.waitFor { runCatching { compose.onNodeWithContentDescription("Jana").assertExists() }.isSuccess }
        compose.waitForText("Novinky")
        StandIn.server.revokeAll("u1")
        compose.onNodeWithContentDescription("Obnovit katalog").performClick()
        compose.waitForText("Spáruj televizi")
        assertNull(runBlocking { ServiceLocator.accounts.active() })
    }
}
