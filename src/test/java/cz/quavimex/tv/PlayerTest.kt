/*
 * Runs the real activity under Robolectric and checks playback from the server's side: the stream
 * links it handed out and the heartbeats it stored. Each test starts from a reset server with u1
 * signed in. It opens a title through play, then steers the player with key events and back
 * presses. The app's main-thread clock moves only as ShadowLooper idles it: waitFor does this in
 * 100 ms steps, and some tests idle it for whole seconds. The last test calls PlayerViewModel
 * directly and uses a held server answer to order two loads.
 */
package cz.quavimex.tv

import android.view.KeyEvent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import cz.quavimex.tv.data.Heartbeat
import cz.quavimex.tv.di.ServiceLocator
import cz.quavimex.tv.playback.resumeKey
import cz.quavimex.tv.ui.PlaybackRequest
import cz.quavimex.tv.ui.screens.PlayerViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import standin.LinkRequest
import java.util.concurrent.TimeUnit

/** Detail → Play → PlayerScreen against the stand-in's media file. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * startApp resets the server and removes the app's stored accounts, signs u1 in through the
     * pairing API and only then launches the activity, so the app starts signed in.
     */
    @get:Rule
    val rules = startApp(compose) { StandIn.signIn("u1") }

    private val server get() = StandIn.server

    private fun play(title: String, button: String = "Přehrát") {
        // Start beats are counted first, so a second play in the same test waits for its own start
        // and not an earlier one.
        val starts = server.allBeats().count { it.event == "start" }
        compose.waitForText("Novinky")
        compose.onNode(verticalList).performScrollToNode(hasText(title))
        compose.onAllNodesWithText(title).onFirst().performClick()
        compose.waitForText("variant · ", substring = true)
        compose.onNodeWithText(button).performClick()
        compose.waitFor { server.allBeats().count { it.event == "start" } > starts }
    }

    private fun waitForBeat(event: String) = compose.waitFor { server.allBeats().any { it.event == event } }

    /**
     * Down then up, the pair a real key press delivers, dispatched straight to the activity.
     */
    private fun key(code: Int) = compose.activityRule.scenario.onActivity {
        it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    @Test
    fun playsTheSessionsLinkFromTheResumePosition() {
        watch("tt0000002", 3.0, 6.0)
        play("Kolja")
        val start = server.allBeats().first { it.event == "start" }
        // Exactly one link request is expected, not a renewal, and it carries the same session id
        // as the start beat.
        assertEquals(listOf(LinkRequest("kol-1080", start.sessionId, false)), server.linkRequests())
        // The start beat is at or after the 3 s given to watch, so playback did not begin at 0;
        // the file itself is 6 s long.
        assertTrue(start.positionSeconds >= 3.0)
        assertEquals(6.0, start.durationSeconds, 0.1)
    }

    @Test
    fun keysPauseAndScrubAndBackClosesPanelThenControlsThenPlayer() {
        play("Kolja")
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        waitForBeat("pause")
        // A key shows the controls; right on the seek bar scrubs, and the seek follows after the pause.
        key(KeyEvent.KEYCODE_DPAD_UP)
        // "0:06" showing is taken as the sign that the controls are up before the right press.
        compose.waitForText("0:06")
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        waitForBeat("seek")
        // One right press on the seek bar is expected to land the seek at 4.0 s.
        assertEquals(4.0, server.allBeats().first { it.event == "seek" }.positionSeconds, 0.1)
        compose.onNodeWithText("Titulky").performClick()
        compose.waitForText("Vypnuto")
        // The first back closes only the subtitle panel: "Vypnuto" disappears while "Kvalita" on
        // the controls stays.
        compose.pressBack()
        compose.waitFor { compose.onAllNodesWithText("Vypnuto").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Kvalita").assertExists()
        compose.pressBack()
        compose.waitFor { compose.onAllNodesWithText("Kvalita").fetchSemanticsNodes().isEmpty() }
        // The third back leaves the player for the detail page, which shows "Vybrat variantu".
        compose.pressBack()
        compose.waitForText("Vybrat variantu")
    }

    @Test
    fun panelsListTracksQualitySwitchesTheSourceInPlaceAndChoicesReachTheNextTitle() {
        play("Pelíšky")
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        key(KeyEvent.KEYCODE_DPAD_UP)
        compose.onNodeWithText("Titulky").performClick()
        compose.waitForText("Angličtina", substring = true)
        compose.onNodeWithText("Angličtina", substring = true).performClick()
        // The subtitle choice is expected to reach the preferences the server stores for u1.
        compose.waitFor { runBlocking { ServiceLocator.api.preferences() }.subtitleLanguage == "en" }
        key(KeyEvent.KEYCODE_DPAD_UP)
        compose.onNodeWithText("Kvalita").performClick()
        compose.waitForText("2160p")
        // Choosing 720p requests a link for pel-720 while the player stays open, and the cap is
        // saved to the app's local preferences.
        compose.onNodeWithText("720p · 1.5 GB · ~2 Mb/s").performClick()
        compose.waitFor { server.linkRequests().any { it.ident == "pel-720" } }
        compose.waitForText("Přepnuto na 720p")
        compose.waitFor { runBlocking { ServiceLocator.preferences.read() }.maxResolution == "720p" }
        // The controls hide by themselves; the next title's player starts with the stored subtitle choice.
        compose.waitFor { compose.onAllNodesWithText("Kvalita").fetchSemanticsNodes().isEmpty() }
        // Back from the player, back from the detail page, then Kolja from home.
        compose.pressBack()
        compose.waitForText("Vybrat variantu")
        compose.pressBack()
        play("Kolja")
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        key(KeyEvent.KEYCODE_DPAD_UP)
        compose.onNodeWithText("Titulky").performClick()
        // assertIsSelected throws until the row is selected, so runCatching turns it into a
        // condition for waitFor.
        compose.waitFor { runCatching { compose.onNodeWithText("Angličtina", substring = true).assertIsSelected() }.isSuccess }
    }

    @Test
    fun unplayableBestSourceFallsThroughToTheNextRanked() {
        play("Pelíšky")
        // pel-2160's link is requested first and pel-1080's after it, and no other.
        assertEquals(listOf("pel-2160", "pel-1080"), server.linkRequests().map { it.ident })
    }

    @Test
    fun heartbeatsGoOutUntilAfterLeavingAndTheResumePointIsSaved() {
        play("Kolja")
        // This test plays only once, so the first stored beat gives its session id.
        val session = server.allBeats().first().sessionId
        // Two seconds of main-looper time let playback move on before the pause, so the final
        // position can be checked to be above 1 s.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        waitForBeat("pause")
        // The periodic tick, every 15 s.
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS)
        // A beat with no event is the periodic one.
        compose.waitFor { server.beatsOf(session).any { it.event == null } }
        compose.pressBack()
        waitForBeat("stop")
        val position = server.beatsOf(session).last().positionSeconds
        assertTrue(position > 1.0)
        // The resume entry saved locally holds the same position as the session's last beat,
        // within 0.01 s.
        assertEquals(position, ServiceLocator.resume.read(resumeKey("tt0000002", null, null))!!.positionSeconds, 0.01)
        // The session's clientSeq values, in arrival order, are expected to be 0, 1, 2 and so on,
        // with no gap, repeat or reordering.
        assertEquals(server.beatsOf(session).map { it.clientSeq }, server.beatsOf(session).indices.toList())
    }

    @Test
    fun playingToTheEndSendsFinished() {
        play("Kolja")
        // The whole file must play out, so the wait here allows up to 30 s.
        compose.waitFor(30_000) { server.allBeats().any { it.event == "finished" } }
    }

    @Test
    fun serverStopRequestStopsPlaybackWithItsReason() {
        // Another running stream of the same user, over the quota of one.
        runBlocking {
            // A beat from another session, sent as u1 through the app's API client, takes the one
            // stream u1 may run; it counts as running only while it is under 60 s old.
            ServiceLocator.api.heartbeat(
                listOf(Heartbeat("other-tv", 0, "tt0000001", positionSeconds = 1.0, durationSeconds = 6.0, state = "playing", clientTime = "2026-12-18T10:00:00.000Z")),
            )
        }
        play("Kolja")
        // The server orders running sessions by their first beat and asks those past the quota to
        // stop, so the TV's newer session gets this reason, and the app shows it.
        compose.waitForText("Překročen limit souběžných přehrávání (1)")
        // After the stop request the player pauses and reports it with a pause beat.
        waitForBeat("pause")
    }

    @Test
    fun refusedMediaUrlIsRenewedAndPlaybackGoesOn() {
        // The server answers the first media request for kol-1080 with 403, so playback can go on
        // only with a renewed link.
        server.refuseMediaOnce("kol-1080")
        play("Kolja")
        assertTrue(server.linkRequests().any { it.ident == "kol-1080" && it.renewal })
        // The first request is the ordinary one, and the renewal comes only after the refusal.
        assertEquals(false, server.linkRequests().first().renewal)
    }

    @Test
    fun nextEpisodeIsOfferedAndStartsAtTheEnd() {
        play("Most!", "Přehrát S01E01")
        // The next-episode offer is expected as the first episode nears its end.
        compose.waitForText("Další díl: S01E02")
        // Without any key press, the second episode starts by itself within 30 s, with its own
        // link.
        compose.waitFor(30_000) { server.allBeats().any { it.episode == 2 && it.event == "start" } }
        assertTrue(server.linkRequests().any { it.ident == "most-s1e2" })
    }

    @Test
    fun aTitleLeftWhileItsSourcesLoadDoesNotReplaceTheNextOnesSources() {
        // The view model is built directly, without a screen.
        val model = PlayerViewModel()
        // The server keeps back its answer to any request whose address contains
        // "tt0000001/sources".
        server.hold("tt0000001/sources")
        model.load(PlaybackRequest("tt0000001", "Pelíšky", "pel-1080", "pel.mkv", null, null, 0.0))
        // Waits until the Pelíšky request has really reached the server and is being held.
        compose.waitFor { server.waiting("tt0000001/sources") }
        // A second load, for Kolja, while the first is still unanswered.
        model.load(PlaybackRequest("tt0000002", "Kolja", "kol-1080", "kol.mkv", null, null, 0.0))
        compose.waitFor { model.state.value.sources.isNotEmpty() }
        server.release("tt0000001/sources")
        // After release, settle gives the late Pelíšky answer a second to arrive.
        settle()
        // The late answer for the title that was left must not replace Kolja's sources.
        assertEquals(listOf("kol-1080"), model.state.value.sources.map { it.ident })
    }
}
