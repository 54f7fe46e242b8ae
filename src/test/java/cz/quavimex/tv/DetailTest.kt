package cz.quavimex.tv

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import cz.quavimex.tv.di.ServiceLocator
import cz.quavimex.tv.playback.ResumePoint
import cz.quavimex.tv.playback.resumeKey
import cz.quavimex.tv.ui.screens.DetailViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Title detail, favourite, resume and forgetting it, person filmography. */
@RunWith(RobolectricTestRunner::class)
class DetailTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = startApp(compose) { StandIn.signIn("u1") }

    private val server get() = StandIn.server

    private fun open(title: String) {
        compose.waitForText("Novinky")
        compose.onNode(verticalList).performScrollToNode(hasText(title))
        compose.onAllNodesWithText(title).onFirst().performClick()
    }

    @Test
    fun detailShowsFactsSourcesAndVariants() {
        open("Pelíšky")
        compose.waitForText("3 variant · právě dohledané")
        compose.onNodeWithText("1999").assertIsDisplayed()
        compose.onNodeWithText("115 min").assertIsDisplayed()
        compose.onNodeWithText("ČSFD 90 %").assertIsDisplayed()
        compose.onNodeWithText("Celý popis").performClick()
        compose.onNodeWithText("Skrýt popis").assertExists()
        compose.onNodeWithText("Drama").assertExists()
        compose.onNodeWithText("Vybrat variantu").performClick()
        compose.onNode(verticalList).performScrollToNode(hasText("Varianty"))
        compose.onNodeWithText("1080p · 4.0 GB · ~5 Mb/s").assertExists()
        compose.onNode(verticalList).performScrollToNode(hasText("Jiří Kodet"))
    }

    @Test
    fun secondLoadComesFromCacheSearchingAgainLooksUpAndATitleWithoutSourcesSaysSo() {
        runBlocking { ServiceLocator.catalog.sources("tt0000001") }
        open("Pelíšky")
        compose.waitForText("3 variant · z cache")
        compose.onNodeWithText("Hledat znovu").performClick()
        compose.waitForText("3 variant · právě dohledané")
        compose.pressBack()
        compose.onNodeWithText("Filmy").performClick()
        compose.waitForText("Obecná škola")
        compose.onNodeWithText("Obecná škola").performClick()
        compose.waitForText("Pro tento titul se nenašla žádná varianta")
    }

    @Test
    fun seriesShowsSeasonsAndEpisodes() {
        open("Most!")
        compose.waitForText("Přehrát S01E01")
        compose.onNode(verticalList).performScrollToNode(hasText("Řady"))
        compose.onNodeWithText("Řada 2 (2)").performClick()
        compose.waitForText("Přehrát S02E01")
        compose.onNode(verticalList).performScrollToNode(hasText("E02 · Konec"))
    }

    @Test
    fun aChosenSeasonKeepsItsOwnEpisodeAndALateAnswerForAnotherEpisodeIsDropped() {
        watch("tt0000004", 300.0, 1800.0, season = 2, episode = 2)
        val model = DetailViewModel()
        model.load("tt0000004", 1, null)
        compose.waitFor { model.state.value.sources != null }
        // Next up is S02E02; the first season opens at its first episode.
        assertEquals(1 to 1, model.state.value.let { it.selectedSeason to it.selectedEpisode })
        server.hold("season=1&episode=2")
        model.selectEpisode("tt0000004", 1, 2)
        compose.waitFor { server.waiting("season=1&episode=2") }
        model.selectEpisode("tt0000004", 1, 3)
        compose.waitFor { model.state.value.sources?.episode == 3 }
        server.release("season=1&episode=2")
        settle()
        assertEquals(3, model.state.value.sources?.episode)
    }

    @Test
    fun favouriteStaysAfterReload() {
        open("Kolja")
        compose.waitForText("♡ Do oblíbených")
        compose.onNodeWithText("♡ Do oblíbených").performClick()
        compose.waitFor { runBlocking { ServiceLocator.api.favorites(10) }.items.any { it.imdbId == "tt0000002" } }
        compose.pressBack()
        open("Kolja")
        compose.waitForText("♥ V oblíbených")
    }

    @Test
    fun resumeComesFromServerAndLocalStoreAndCanBeForgotten() {
        watch("tt0000002", 600.0, 6300.0)
        open("Kolja")
        compose.waitForText("Pokračovat od 10:00")
        // A local resume point wins over the server's.
        ServiceLocator.resume.save(resumeKey("tt0000002", null, null), ResumePoint(900.0, 6300.0))
        compose.pressBack()
        open("Kolja")
        compose.waitForText("Pokračovat od 15:00")
        compose.onNodeWithText("Zapomenout progress").performClick()
        compose.waitForText("Přehrát")
        assertTrue(runBlocking { ServiceLocator.api.progress(imdbId = "tt0000002") }.items.isEmpty())
        compose.pressBack()
        open("Kolja")
        compose.waitForText("1 variant · ", substring = true)
        compose.onNodeWithText("Přehrát").assertExists()
        compose.onNodeWithText("Pokračovat od", substring = true).assertDoesNotExist()
    }

    @Test
    fun personShowsFilmographyAndImportsATitle() {
        open("Pelíšky")
        compose.waitForText("3 variant · ", substring = true)
        compose.onNode(verticalList).performScrollToNode(hasText("Jiří Kodet"))
        compose.onNodeWithText("Jiří Kodet").performClick()
        compose.waitForText("Wikidata teď neodpovídají — vidíš jen role z katalogu.")
        compose.onNodeWithText("3 titulů · nm0000001").assertExists()
        compose.onNodeWithText("Marečku, podejte mi pero!").performClick()
        compose.waitForText("Mistr Kyliány se vrací do školy.")
        assertEquals("Marečku, podejte mi pero!", runBlocking { ServiceLocator.api.titleDetail("tt0000101") }.title)
    }
}
