/*
 * Checks the playback helpers with fixed values, and runs the link cache and the heartbeat sender
 * against two in-memory fakes. Links answers StreamLinkProvider with a URL numbered by call count
 * and records each renewal flag. Sink records every batch that HeartbeatSender gets through, and
 * it can be switched to fail or made to hold one request on a gate. Time is injected: the provider
 * reads a variable that the test moves, and the sender gets a fixed timestamp. The heartbeat tests
 * pass runBlocking's own scope, so the sender's coroutines share the test's single thread.
 */
package cz.quavimex.tv

import cz.quavimex.tv.data.Heartbeat
import cz.quavimex.tv.data.HeartbeatResponse
import cz.quavimex.tv.data.HeartbeatSink
import cz.quavimex.tv.data.KinoError
import cz.quavimex.tv.data.ParsedAttributes
import cz.quavimex.tv.data.Source
import cz.quavimex.tv.data.StreamLink
import cz.quavimex.tv.data.StreamLinkSource
import cz.quavimex.tv.playback.HeartbeatSender
import cz.quavimex.tv.player.Scrub
import cz.quavimex.tv.player.StreamLinkProvider
import cz.quavimex.tv.player.TrackLabels
import cz.quavimex.tv.player.VariantPicker
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that playback rests on: scrubbing, variant ranking, track labels, link expiry, heartbeats. */
@RunWith(RobolectricTestRunner::class)
class PlaybackRulesTest {
    /**
     * Builds a Source in which only ident, resolution, audio languages and score differ, so any
     * difference in ranking comes from those four.
     */
    private fun source(ident: String, resolution: String, audio: List<String> = listOf("cs"), score: Double = 0.5) = Source(
        ident, "$ident.mkv", 1_000_000_000, score,
        ParsedAttributes(
            cleanTitle = "T", resolution = resolution, videoCodec = "x264", hdr = "none", audioCodec = "AAC",
            audioLangs = audio, quality = "web",
        ),
        verified = true, lastSeenAt = "2026-12-18T10:00:00Z",
    )

    @Test
    fun scrubStepsGrowAndTargetsStayInsideTheFile() {
        // Inputs 1 and 2 give 10 s, 3 gives 30, 6 gives 60 and 11 gives 300, so the step grows
        // with its argument.
        assertEquals(listOf(10L, 10L, 30L, 60L, 300L), listOf(1, 2, 3, 6, 11).map { Scrub.stepSeconds(it) })
        // 60 s minus 90 s would be negative, and the target is expected to clamp to 0.
        assertEquals(0L, Scrub.target(60_000, -90, 7_200_000))
        // 7 190 s plus 30 s passes the 7 200 s end, and the target is expected 2 s before the end,
        // not at it.
        assertEquals(7_198_000L, Scrub.target(7_190_000, 30, 7_200_000))
        // A 1.5 s file is shorter than that 2 s margin, and here the target is expected to land on
        // the end itself.
        assertEquals(1_500L, Scrub.target(0, 10, 1_500))
        // 40 s before the end offers the next item, 200 s before does not, and a zero duration
        // never does.
        assertTrue(Scrub.shouldOfferNext(7_160_000, 7_200_000))
        assertFalse(Scrub.shouldOfferNext(7_000_000, 7_200_000))
        assertFalse(Scrub.shouldOfferNext(100, 0))
    }

    @Test
    fun variantsRankByLanguageThenCapThenResolutionAndGroupByResolution() {
        val uhdEnglish = source("a", "2160p", listOf("en"))
        val hdCzech = source("b", "1080p", listOf("cs"))
        val uhdCzech = source("c", "2160p", listOf("cs"))
        val sdCzech = source("d", "720p", listOf("cs"), score = 0.9)
        // The two 2160p sources differ only in language, and the 720p Czech one has the top score,
        // 0.9 against 0.5.
        val all = listOf(uhdEnglish, hdCzech, uhdCzech, sdCzech)
        val czech = VariantPicker.Preference(audioLanguage = "cs")
        // Language comes first and resolution next, so the score of 0.9 does not lift 720p above
        // 1080p, and the English 2160p source goes last.
        assertEquals(listOf("c", "b", "d", "a"), VariantPicker.rank(all, czech).map { it.ident })
        // With a 1080p cap the 2160p Czech source no longer wins, and the best is the 1080p one.
        assertEquals("b", VariantPicker.pickBest(all, czech.copy(maxResolution = "1080p"))!!.ident)
        val groups = VariantPicker.groupByResolution(all, czech)
        // Groups run from the highest resolution down, and inside a group the preferred language
        // leads, so c comes before a.
        assertEquals(listOf("2160p", "1080p", "720p"), groups.map { it.resolution })
        assertEquals(listOf("c", "a"), groups.first().sources.map { it.ident })
    }

    @Test
    fun trackLabelsNameLanguageChannelsAndFormat() {
        // The three-letter code "ces" is expected to fold to the two-letter "cs".
        assertEquals("cs", TrackLabels.normalizeLanguage("ces"))
        assertEquals("Neznámý jazyk", TrackLabels.languageName("und"))
        // "cze" is folded too, six channels read as 5.1, the MIME subtype is upper-cased and the
        // track title follows a dash.
        assertEquals("Čeština (5.1, AC3) — Režisérský komentář",
            TrackLabels.audioLabel("cze", "Režisérský komentář", 6, "audio/ac3"))
        // The forced flag adds "(vynucené)", and the subrip MIME type is shown as SRT after a dot.
        assertEquals("Angličtina (vynucené) · SRT", TrackLabels.textLabel("en", "angličtina", true, "application/x-subrip"))
    }

    /**
     * Fake link source: every call appends its renewal flag, and the URL carries the call count,
     * so each link fetched can be told apart in the assertions.
     */
    private class Links : StreamLinkSource {
        val calls = mutableListOf<Boolean>()
        /**
         * The expiry of every link it hands out; the test moves it later before the last renewal.
         */
        var expiresAt = "2026-12-18T12:00:00Z"
        override suspend fun streamLink(ident: String, sessionId: String, renewal: Boolean): StreamLink {
            calls += renewal
            return StreamLink(ident, "https://cdn.example/$ident/${calls.size}?sig=x", expiresAt)
        }
    }

    @Test
    fun linksAreCachedUntilNearExpiryAndInvalidatedOnesAreRenewed() = runBlocking {
        val source = Links()
        var now = StreamLinkProvider.parseIsoMillis("2026-12-18T11:00:00Z")!!
        // The provider reads time only through this lambda, so reassigning now moves its clock.
        val links = StreamLinkProvider(source, "s1", now = { now })
        val first = links.link("x")
        // At 11:00, with expiry at 12:00, the second call is expected to reuse the cached link
        // without asking the source.
        assertEquals(first, links.link("x"))
        // 11:59:30 is 30 s before expiry, close enough that the next call renews; the "+00:00"
        // offset is parsed like "Z".
        now = StreamLinkProvider.parseIsoMillis("2026-12-18T11:59:30+00:00")!!
        links.link("x")
        assertEquals(listOf(false, true), source.calls)
        // The URL has the second link's path but a different query, and it is still expected to
        // map back to ident "x".
        assertEquals("x", links.invalidateByUrl("https://cdn.example/x/2?sig=other"))
        source.expiresAt = "2026-12-18T13:00:00Z"
        // The invalidated link is fetched anew, and the source sees it as a renewal.
        links.link("x")
        assertEquals(listOf(false, true, true), source.calls)
        // renewals counts both the near-expiry renewal and the one after invalidation.
        assertEquals(2, links.renewals)
    }

    /**
     * Fake heartbeat sink: with fail set, each request throws KinoError.Network before anything is
     * recorded; otherwise the batch is recorded once any gate has opened.
     */
    private class Sink(var fail: Boolean = false) : HeartbeatSink {
        val batches = mutableListOf<List<Heartbeat>>()
        /** The next request waits for it. */
        var gate: CompletableDeferred<Unit>? = null
        override suspend fun heartbeat(beats: List<Heartbeat>): HeartbeatResponse {
            if (fail) throw KinoError.Network("down", null)
            // The first request to find a gate clears the field and then awaits it, so only that
            // one request waits and later ones pass straight through.
            gate?.also { gate = null }?.await()
            batches += beats
            return HeartbeatResponse(beats.size, 0, false, null)
        }
    }

    /**
     * One snapshot is reused for every event, so only the event name and clientSeq tell the beats
     * apart.
     */
    private val snapshot = HeartbeatSender.Snapshot("s1", "tt1", null, null, "x", 10.0, 100.0, "playing")

    @Test
    fun heartbeatsQueueWhileTheServerIsDownAndGoOutTogether() = runBlocking {
        val sink = Sink(fail = true)
        // A buffer of two places with a fixed clock; the sender runs in runBlocking's scope, on
        // the test's thread.
        val sender = HeartbeatSender(sink, this, maxBufferSize = 2, nowIso = { "t" })
        sender.event(snapshot, "start")
        sender.event(snapshot, "pause")
        sender.event(snapshot, "seek")
        assertEquals(2, sender.bufferedCount)
        sink.fail = false
        sender.stop(snapshot)
        // Start (0) and then pause (1) were pushed out as the two-place buffer overflowed; the
        // rest go in one batch and keep their original numbers, 2 and 3.
        assertEquals(listOf(listOf("seek" to 2, "stop" to 3)), sink.batches.map { b -> b.map { it.event to it.clientSeq } })
        assertEquals(0, sender.bufferedCount)
    }

    @Test
    fun aBatchAnsweredLateRemovesOnlyWhatItSent() = runBlocking {
        val sink = Sink()
        val sender = HeartbeatSender(sink, this, maxBufferSize = 2, nowIso = { "t" })
        val gate = CompletableDeferred<Unit>().also { sink.gate = it }
        // UNDISPATCHED runs the launch at once on this thread until it suspends on the gate inside
        // Sink, so "start" is then in flight while the test goes on.
        val first = launch(start = CoroutineStart.UNDISPATCHED) { sender.event(snapshot, "start") }
        // While "start" is on its way the server is down and the full buffer drops it.
        sink.fail = true
        sender.event(snapshot, "pause")
        sender.event(snapshot, "seek")
        // Opening the gate lets the late "start" batch be recorded after start has already left
        // the buffer.
        gate.complete(Unit)
        first.join()
        sink.fail = false
        sender.flush()
        // The late answer must not remove pause and seek, which were never in its batch, so flush
        // still sends them together.
        assertEquals(listOf(listOf("start"), listOf("pause", "seek")), sink.batches.map { b -> b.map { it.event } })
    }
}
