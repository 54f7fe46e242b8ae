/*
 * Starts the activity with no account and checks the pairing screen, then starts it with u1 paired
 * and checks that Home opens.
 */
package cz.quavimex.tv

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The manifest's KinoApp and MainActivity start on pairing without an account, on Home with one. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = startApp(compose)

    @Test
    fun startsOnPairingWhenNoAccountIsStored() {
        compose.waitForText("Spáruj televizi")
        // The pairing screen is expected to show the server's /device address, the verificationUri
        // the server sends when pairing starts.
        compose.onNodeWithText("${StandIn.server.root}/device", substring = true).assertIsDisplayed()
    }
}

/**
 * The same start, with u1 paired through the server before launch.
 */
@RunWith(RobolectricTestRunner::class)
class StartSignedInTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = startApp(compose) { StandIn.signIn("u1") }

    @Test
    fun startsOnHomeWhenAnAccountIsStored() {
        compose.waitForText("Novinky")
        compose.onNodeWithText("Pelíšky").assertIsDisplayed()
    }
}
