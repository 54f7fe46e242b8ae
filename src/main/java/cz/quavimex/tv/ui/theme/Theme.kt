package cz.quavimex.tv.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme

/** Space between the screen edge and its content (TV overscan). */
val screenPadding = 48.dp

/** Poster card size, 2:3. */
val cardWidth = 140.dp
val cardHeight = 210.dp

/** Space between cards in a row or grid. */
val cardGap = 16.dp

/** Space between catalogue rows. */
val rowSpacing = 28.dp

private val colors = darkColorScheme(
    primary = Color(0xFFE5A00D),
    onPrimary = Color(0xFF1A1200),
    primaryContainer = Color(0xFF5C4100),
    onPrimaryContainer = Color(0xFFFFDEA6),
    secondaryContainer = Color(0xFF3A4A5C),
    onSecondaryContainer = Color(0xFFD6E4F5),
    background = Color(0xFF0B0E11),
    onBackground = Color(0xFFECEFF2),
    surface = Color(0xFF161B20),
    onSurface = Color(0xFFECEFF2),
    surfaceVariant = Color(0xFF252C33),
    onSurfaceVariant = Color(0xFFB4BEC8),
    error = Color(0xFFFF8A80),
)

/** The app's dark theme. */
@Composable
fun KinoTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors, content = content)
}
