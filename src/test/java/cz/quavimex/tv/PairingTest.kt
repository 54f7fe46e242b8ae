package cz.quavimex.tv

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import cz.quavimex.tv.data.KinoApi
import cz.quavimex.tv.di.ServiceLocator
import cz.quavimex.tv.ui.screens.PairingViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The user code the pairing screen shows, read back from its spaced-out letters. */
fun ComposeTestRule.shownUserCode(): String? {
    val texts = onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
        val out = mutableListOf<String>()
        fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.children.forEach { walk(it) }
        }
        walk(root)
        out
    }
    return texts.firstOrNull { Regex("^[A-Z0-9](  [A-Z0-9]){5}$").matches(it) }?.replace("  ", "")
}

/** Device-code pairing, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = startApp(compose) { StandIn.server.pollIntervalSeconds = 1 }

    @Test
    fun confirmedCodeStoresTheAccountAndOpensHome() {
        compose.waitFor { compose.shownUserCode() != null }
        // Polling meets authorization_pending until the code is confirmed at the server.
        compose.waitForText("Čekám na potvrzení", substring = true)
        assertEquals(200, StandIn.confirm(compose.shownUserCode()!!, "u1"))
        compose.waitForText("Novinky")
        val account = runBlocking { ServiceLocator.accounts.active() }!!
        assertEquals("u1", account.userId)
        assertEquals("Jana", account.label)
        // Adding another account pairs anew instead of reusing the finished pairing.
        compose.waitFor { runCatching { compose.onNodeWithContentDescription("Jana").performClick() }.isSuccess }
        compose.onNodeWithText("Přidat účet").performClick()
        compose.waitForText("Spáruj televizi")
        compose.onNodeWithText("Zpět").assertExists()
    }

    @Test
    fun accountWithoutDisplayNameIsLabelledByEmail() {
        compose.waitFor { compose.shownUserCode() != null }
        StandIn.confirm(compose.shownUserCode()!!, "u2")
        compose.waitForText("Novinky")
        assertEquals("petr@example.cz", runBlocking { ServiceLocator.accounts.active() }!!.label)
    }

    @Test
    fun unreachableServerOffersRetry() {
        val model = PairingViewModel(KinoApi("http://127.0.0.1:1/api", ServiceLocator.accounts))
        compose.waitFor(20_000) { model.state.value is PairingViewModel.State.Failed }
        assertTrue((model.state.value as PairingViewModel.State.Failed).message.startsWith("Server nedostupný"))
    }
}

/** A code that expires before it is confirmed is replaced by a new one. */
@RunWith(RobolectricTestRunner::class)
class ExpiredPairingTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = startApp(compose) { StandIn.server.deviceCodeTtlSeconds = 2 }

    @Test
    fun expiredCodeIsReplacedByANewOne() {
        compose.waitFor { compose.shownUserCode() != null }
        val first = compose.shownUserCode()
        compose.waitFor(30_000) { compose.shownUserCode().let { it != null && it != first } }
        StandIn.confirm(compose.shownUserCode()!!, "u1")
        compose.waitForText("Novinky", timeoutMillis = 30_000)
    }
}
