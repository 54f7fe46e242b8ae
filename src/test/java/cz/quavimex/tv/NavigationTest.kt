package cz.quavimex.tv

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Back pops the stack and restores the screen below; back at the root finishes the activity. */
@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = startApp(compose) { StandIn.signIn("u1") }

    @Test
    fun backPopsScreensAndFinishesAtTheRoot() {
        compose.waitForText("Novinky")
        compose.onNodeWithContentDescription("Hledat").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("kolja")
        compose.waitForText("1 nalezeno")
        compose.onNodeWithText("Kolja").performClick()
        compose.waitForText("Vybrat variantu")
        compose.pressBack()
        // The search screen comes back as it was left.
        compose.waitForText("1 nalezeno")
        compose.pressBack()
        compose.waitForText("Novinky")
        compose.pressBack()
        var finishing = false
        compose.activityRule.scenario.onActivity { finishing = it.isFinishing }
        assertTrue(finishing)
    }
}
