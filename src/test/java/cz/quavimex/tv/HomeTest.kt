package cz.quavimex.tv

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import cz.quavimex.tv.data.AccountPreferences
import cz.quavimex.tv.data.CatalogRepository
import cz.quavimex.tv.data.Heartbeat
import cz.quavimex.tv.data.KinoApi
import cz.quavimex.tv.data.PlaybackPreferences
import cz.quavimex.tv.di.ServiceLocator
import cz.quavimex.tv.playback.InMemoryResumeStore
import cz.quavimex.tv.ui.screens.HomeViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Progress on a title, as the player's heartbeats leave it at the server. */
fun watch(imdbId: String, positionSeconds: Double, durationSeconds: Double, season: Int? = null, episode: Int? = null) {
    runBlocking {
        ServiceLocator.api.heartbeat(
            listOf(
                Heartbeat(
                    sessionId = "s-$imdbId-$season-$episode", clientSeq = 0, imdbId = imdbId, season = season,
                    episode = episode, positionSeconds = positionSeconds, durationSeconds = durationSeconds,
                    state = "paused", clientTime = "2026-12-18T10:00:00.000Z", event = "stop",
                ),
            ),
        )
    }
}

/** The Home catalogue, its tabs, forgetting from "continue", genre and chart lists, preference sync. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = startApp(compose) {
        StandIn.signIn("u1")
        watch("tt0000002", 600.0, 6300.0)
    }

    @Test
    fun homeShowsRowsGenresAndChartsWithTitles() {
        compose.waitForText("Novinky")
        compose.onNodeWithText("Pokračovat").assertIsDisplayed()
        compose.onNodeWithText("Most!").assertIsDisplayed()
        compose.onNode(verticalList).performScrollToNode(hasText("Žánry"))
        compose.onNodeWithText("Drama (2)").assertExists()
        compose.onNodeWithText("Nejlepší filmy (3)").assertExists()
        // A chart with nothing in the catalogue is left out.
        assertTrue(compose.onAllNodesWithText("Nejlepší horory", substring = true).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("Filmy").assertExists()
        // Refreshing reloads what changed at the server: progress goes, preferences merge.
        runBlocking {
            ServiceLocator.api.forgetProgress("tt0000002")
            ServiceLocator.api.savePreferences(AccountPreferences("en", "en", "720p"))
        }
        compose.onNodeWithContentDescription("Obnovit katalog").performClick()
        compose.waitFor { compose.onAllNodesWithText("Pokračovat").fetchSemanticsNodes().isEmpty() }
        val merged = PlaybackPreferences(subtitles = "en", audio = "en", maxResolution = "720p")
        compose.waitFor { runBlocking { ServiceLocator.preferences.read() } == merged }
    }

    @Test
    fun categoryTabShowsItsGrid() {
        compose.waitForText("Novinky")
        compose.onNodeWithText("Seriály").performClick()
        compose.waitFor { compose.onAllNodesWithText("Novinky").fetchSemanticsNodes().isEmpty() }
        compose.waitForText("Most!")
        assertTrue(compose.onAllNodesWithText("Kolja").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun longPressInContinueRowForgetsTheTitle() {
        compose.waitForText("Pokračovat")
        compose.onAllNodesWithText("Kolja").onFirst().performSemanticsAction(SemanticsActions.OnLongClick)
        compose.waitFor { compose.onAllNodesWithText("Pokračovat").fetchSemanticsNodes().isEmpty() }
        assertTrue(runBlocking { ServiceLocator.api.progress(imdbId = "tt0000002") }.items.isEmpty())
    }

    @Test
    fun genreAndChartOpenTheirLists() {
        compose.waitForText("Novinky")
        compose.onNode(verticalList).performScrollToNode(hasText("Drama (2)"))
        compose.onNodeWithText("Drama (2)").performClick()
        compose.waitForText("2 titulů")
        compose.onNodeWithText("Pelíšky").assertIsDisplayed()
        compose.pressBack()
        compose.waitForText("Novinky")
        compose.onNode(verticalList).performScrollToNode(hasText("Nejlepší filmy (3)"))
        compose.onNodeWithText("Nejlepší filmy (3)").performClick()
        compose.waitForText("3 titulů v katalogu")
        compose.onNodeWithText("#1").assertExists()
        compose.onNodeWithText("#3").assertExists()
    }

    @Test
    fun failuresShowTheirErrors() {
        val dead = HomeViewModel(CatalogRepository(KinoApi("http://127.0.0.1:1/api", ServiceLocator.accounts), InMemoryResumeStore()))
        dead.refresh()
        compose.waitFor(20_000) { dead.state.value is HomeViewModel.State.Failed }
        val model = HomeViewModel()
        model.openTab("neni")
        compose.waitFor { model.tabs.value["neni"] is HomeViewModel.TabState.Failed }
        assertEquals("Řádek neni neexistuje", (model.tabs.value["neni"] as HomeViewModel.TabState.Failed).message)
    }

    @Test
    fun aTabLoadLeftByARefreshIsLoadedAgain() {
        val model = HomeViewModel()
        StandIn.server.hold("rows/filmy")
        model.openTab("filmy")
        compose.waitFor { StandIn.server.waiting("rows/filmy") }
        runBlocking { ServiceLocator.api.addTitle("tt0000101") }
        model.refresh()
        compose.waitFor { model.state.value is HomeViewModel.State.Ready }
        StandIn.server.release("rows/filmy")
        settle()
        model.openTab("filmy")
        compose.waitFor { model.tabs.value["filmy"] is HomeViewModel.TabState.Ready }
        val films = (model.tabs.value["filmy"] as HomeViewModel.TabState.Ready).items
        assertTrue(films.any { it.title.imdbId == "tt0000101" })
    }
}
