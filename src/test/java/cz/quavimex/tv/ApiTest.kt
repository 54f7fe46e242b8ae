package cz.quavimex.tv

import cz.quavimex.tv.data.KinoApi
import cz.quavimex.tv.data.KinoError
import cz.quavimex.tv.di.ServiceLocator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The API client's auth handling and its other calls. */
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
    fun errorBodiesMapToTheirErrors() {
        assertThrows(KinoError.NoSources::class.java) { runBlocking { api.sources("tt0000003") } }
        assertThrows(KinoError.NotFound::class.java) { runBlocking { api.titleDetail("tt0009999") } }
    }

    @Test
    fun otherCallsReturnTheServersData() = runBlocking {
        assertEquals(1, api.me().quotas.maxConcurrentStreams)
        assertEquals(listOf("drama", "komedie", "krimi"), api.genres().items.map { it.slug })
        assertEquals("Nejlepší filmy", api.charts().items.first { it.key == "top" }.label)
        assertEquals("Pelíšky", api.chart("top").items.first { it.imdbId == "tt0000001" }.title)
        assertEquals("Most!", api.trending(1, 10, null, null, null, null).items.first { it.imdbId == "tt0000004" }.title)
        assertEquals("Pelíšky", api.recommendations(5).first { it.imdbId == "tt0000001" }.title)
        api.setFavorite("tt0000005", true)
        assertEquals(listOf("tt0000005"), api.favorites(10).items.map { it.imdbId })
        // close() releases the client: a call after it fails as a network error.
        val own = KinoApi(StandIn.server.apiUrl, ServiceLocator.accounts)
        assertEquals(3, own.genres().items.size)
        own.close()
        assertThrows(KinoError.Network::class.java) { runBlocking { own.genres() } }
        Unit
    }
}
