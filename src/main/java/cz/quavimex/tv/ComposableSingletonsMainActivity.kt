/*
 * Builds the activity's root composable from three nested lambdas stored in an object, so each
 * lambda is created only once. content applies KinoTheme around blackSurface, which fills the
 * screen with a black TV Surface whose content is navHost, which shows KinoNavHost.
 */
package cz.quavimex.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.tv.material3.Surface

import cz.quavimex.tv.ui.KinoNavHost
import cz.quavimex.tv.ui.theme.KinoTheme

object ComposableSingletonsMainActivity {
    /**
     * Typed with a BoxScope receiver because Surface runs its content inside a box scope.
     */
    val navHost: @Composable BoxScope.() -> Unit = { KinoNavHost() }
    val blackSurface: @Composable () -> Unit = {
        Surface(
            modifier = Modifier.fillMaxSize().background(Color.Black),
            content = ComposableSingletonsMainActivity.navHost,
        )
    }
    val content: @Composable () -> Unit = { KinoTheme(content = ComposableSingletonsMainActivity.blackSurface) }
}
