/*
 * Tests search both through the screen and through SearchViewModel alone, against StandIn.server,
 * which compares accent-folded lower-case text. The screen test types into the search field and
 * follows a title found outside the catalogue through its import to the detail page. The model
 * tests control timing with ShadowLooper and a held server answer.
 */
package cz.quavimex.tv

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import cz.quavimex.tv.data.DiscoveredTitle
import cz.quavimex.tv.ui.screens.SearchViewModel
import kotlinx.coroutines.runBlocking
import cz.quavimex.tv.di.ServiceLocator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Search the catalogue and import a title found outside it. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = startApp(compose) { StandIn.signIn("u1") }

    @Test
    fun searchFindsCatalogueTitlesAndImportsOneFoundOutside() {
        compose.waitForText("Novinky")
        compose.onNodeWithContentDescription("Hledat").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("pelisky")
        // "pelisky" without accents finds "Pelíšky" because the server folds accents on both
        // sides.
        compose.waitForText("1 nalezeno")
        compose.onNodeWithText("Pelíšky").assertIsDisplayed()
        compose.onNode(hasSetTextAction()).performTextReplacement("marecku")
        // The add label marks a result that is outside the catalogue, so clicking it imports the
        // title.
        compose.waitForText("+ Přidat do katalogu")
        compose.onNodeWithText("Marečku, podejte mi pero!").performClick()
        // The import opens the title's detail.
        compose.waitForText("Mistr Kyliány se vrací do školy.")
        // The imported id now appears in plain catalogue search.
        assertTrue(runBlocking { ServiceLocator.api.search("marecku") }.items.any { it.imdbId == "tt0000101" })
    }

    @Test
    fun oneLetterDoesNotSearchAndAFailedImportIsShown() {
        val model = SearchViewModel()
        model.onQueryChange("p")
        // Past the pause, a search would have started.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        compose.waitFor { !model.state.value.loading }
        // One letter starts no search: loading ends and the results stay empty.
        assertTrue(model.state.value.results.isEmpty())
        // The server answers the import of an unknown id with 502 and this message, and the open
        // callback must not run.
        model.add(DiscoveredTitle("tt0009999", "Nikde")) { throw AssertionError("must not open") }
        compose.waitFor { model.state.value.discoverError != null }
        assertEquals("Titul tt0009999 se nepodařilo dohledat", model.state.value.discoverError)
    }

    @Test
    fun aSearchLeftForALongerQueryNeitherEndsTheLoadingNorShowsAnError() {
        val model = SearchViewModel()
        // "q=pel&" matches the address of the "pel" search but not that of "pelisky", where "&"
        // does not follow "pel".
        StandIn.server.hold("q=pel&")
        model.onQueryChange("pel")
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        compose.waitFor { StandIn.server.waiting("q=pel&") }
        model.onQueryChange("pelisky")
        // settle lets answers already in flight arrive while the app clock stands still, so the
        // longer query's pause has not passed yet.
        settle()
        // The longer query is searched after the pause; until then it is loading.
        assertTrue(model.state.value.loading)
        // The held "pel" search must not set an error either.
        assertNull(model.state.value.error)
    }
}
