package cz.quavimex.tv

import androidx.test.core.app.ApplicationProvider
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import cz.quavimex.tv.data.Images
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.GlobalScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** Images load through the app's loader, which names the app in its User-Agent. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImagesTest {
    @Test
    @OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
    fun appLoaderFetchesWithItsUserAgent() {
        val server = StandIn.fresh()
        val app = ApplicationProvider.getApplicationContext<KinoApp>()
        val loader = app.newImageLoader(app)
        val request = ImageRequest.Builder(app).data("${server.root}/images/poster.png").build()
        val result = GlobalScope.async(Dispatchers.IO) { loader.execute(request) }
        val until = System.currentTimeMillis() + 30_000
        while (!result.isCompleted && System.currentTimeMillis() < until) ShadowLooper.idleMainLooper()
        assertTrue(result.getCompleted().toString(), result.getCompleted() is SuccessResult)
        assertTrue(server.lastImageUserAgent!!.startsWith("KinoTV/"))
    }

    @Test
    fun pathsBecomeImageUrlsAndSeedPathsHaveNone() {
        assertEquals("https://image.tmdb.org/t/p/w500/a.jpg", Images.poster("/a.jpg"))
        assertEquals("https://upload.wikimedia.org/x.jpg", Images.profile("http://upload.wikimedia.org/x.jpg"))
        assertNull(Images.backdrop("/seed/a.jpg"))
    }
}
