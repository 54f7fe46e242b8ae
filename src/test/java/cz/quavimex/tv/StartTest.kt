package cz.quavimex.tv

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = RuleChain.outerRule { base, _ -> StandIn.fresh(); base }.around(compose)

    @Test
    fun startsOnPairingWhenNoAccountIsStored() {
        compose.waitForText("Spáruj televizi")
        compose.onNodeWithText("${StandIn.server.root}/device", substring = true).assertIsDisplayed()
    }

    @Test
    fun startsOnHomeWhenAnAccountIsStored() {
        StandIn.signIn("u1")
        compose.activityRule.scenario.recreate()
        compose.waitForText("Novinky")
    }
}
