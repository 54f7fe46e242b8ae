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
    val `lambda-1852967934`: @Composable BoxScope.() -> Unit = { KinoNavHost() }
    /**
     * The black background shows wherever the navigation host draws nothing.
     */
    val `lambda-1081661159`: @Composable () -> Unit = {
        Surface(
            modifier = Modifier.fillMaxSize().background(Color.Black),
            content = ComposableSingletonsMainActivity.`lambda-1852967934`,
        )
    }
    /**
     * Outermost entry: the theme wraps a black full-screen surface, which in turn hosts the
     * navigation graph.
     */
    val `lambda-322673112`: @Composable () -> Unit = { KinoTheme(content = ComposableSingletonsMainActivity.`lambda-1081661159`) }
}
