package cz.quavimex.tv

import cz.quavimex.tv.data.AccountPreferences
import cz.quavimex.tv.data.KinoApi
import cz.quavimex.tv.data.KinoError
import cz.quavimex.tv.data.PlaybackPreferences
import cz.quavimex.tv.di.ServiceLocator
import cz.quavimex.tv.ui.screens.PlayerViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** J19, J20, J24: the API client's auth handling, preference sync and its other calls. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val api get() = ServiceLocator.api

    @Before
    fun signIn() {
        StandIn.fresh()
        StandIn.signIn("u1")
    }

    @Test
    fun expiredAccessTokenIsRefreshedOnceAndTheCallRetried() = runBlocking {
        val before = ServiceLocator.accounts.active()!!
        StandIn.server.expireAccessTokens("u1")
        assertEquals("Jana", api.me().displayName)
        val after = ServiceLocator.accounts.active()!!
        assertNotEquals(before.accessToken, after.accessToken)
        assertNotEquals(before.refreshToken, after.refreshToken)
    }

    @Test
    fun refusedRefreshRemovesTheAccount() {
        StandIn.server.revokeAll("u1")
        assertThrows(KinoError.Unauthorized::class.java) { runBlocking { api.genres() } }
        assertNull(runBlocking { ServiceLocator.accounts.active() })
    }

    @Test
    fun errorBodiesMapToTheirErrors() {
        assertThrows(KinoError.NoSources::class.java) { runBlocking { api.sources("tt0000003") } }
        assertThrows(KinoError.NotFound::class.java) { runBlocking { api.titleDetail("tt0009999") } }
        assertThrows(KinoError.Upstream::class.java) { runBlocking { api.addTitle("tt0009999") } }
        // No next episode after the last one.
        assertThrows(KinoError.NotFound::class.java) { runBlocking { api.nextUp("tt0000004", 2, 2) } }
    }

    @Test
    fun otherCallsReturnTheServersData() = runBlocking {
        assertEquals(1, api.me().quotas.maxConcurrentStreams)
        assertEquals(listOf("drama", "komedie", "krimi"), api.genres().items.map { it.slug })
        assertEquals(3, api.charts().items.first { it.key == "top" }.count)
        assertEquals(listOf("tt0000001", "tt0000002", "tt0000005"), api.chart("top").items.map { it.imdbId })
        assertEquals(listOf("tt0000004"), api.trending(1, 10, null, "krimi", null, null).items.map { it.imdbId })
        assertEquals("tt0000001", api.recommendations(1).single().imdbId)
        api.setFavorite("tt0000005", true)
        assertEquals(listOf("tt0000005"), api.favorites(10).items.map { it.imdbId })
        assertEquals(2, api.episodes("tt0000004", 2).size)
        assertEquals(1, api.nextUp("tt0000004", 1, 3).let { if (it.season == 2) it.episode else 0 })
        // close() releases the client: a call after it fails as a network error.
        val own = KinoApi(StandIn.server.apiUrl, ServiceLocator.accounts)
        assertEquals(3, own.genres().items.size)
        own.close()
        assertThrows(KinoError.Network::class.java) { runBlocking { own.genres() } }
        Unit
    }

    @Test
    fun preferencesSyncFromServerAndPlayerChoicesAreSavedToIt() = runBlocking {
        api.savePreferences(AccountPreferences(audioLanguage = "en", subtitleLanguage = "en", maxResolution = "720p"))
        val synced = ServiceLocator.catalog.syncPreferences(ServiceLocator.preferences)
        assertEquals(PlaybackPreferences(subtitles = "en", audio = "en", maxResolution = "720p"), synced)
        val model = PlayerViewModel()
        model.updatePreferences { it.copy(subtitles = "cs") }
        repeat(50) {
            if (api.preferences().subtitleLanguage == "cs") return@repeat
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(50)
        }
        assertEquals("cs", api.preferences().subtitleLanguage)
        assertEquals("cs", ServiceLocator.preferences.read().subtitles)
    }
}
