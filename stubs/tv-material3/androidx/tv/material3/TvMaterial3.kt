/*
 * STAND-IN for androidx.tv:tv-material3, which no registry reachable here serves. Only the members
 * this app calls, handing on to androidx.compose.material3. Focus is what a D-pad user sees, so every
 * clickable piece here changes its colours, border or scale while it has focus.
 */
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Button as M3Button
import androidx.compose.material3.Icon as M3Icon
import androidx.compose.material3.MaterialTheme as M3Theme
import androidx.compose.material3.Surface as M3Surface
import androidx.compose.material3.Text as M3Text

object MaterialTheme {
    val colorScheme: ColorScheme
        @Composable @ReadOnlyComposable get() = M3Theme.colorScheme
    val typography: Typography
        @Composable @ReadOnlyComposable get() = M3Theme.typography
}

/** The library's own colour scheme; here the compose material3 one it hands on to. */
typealias ColorScheme = androidx.compose.material3.ColorScheme

/**
 * Every parameter here is required, and only these thirteen colours can be set, whereas the
 * library's darkColorScheme gives each of its parameters a default.
 */
fun darkColorScheme(
    primary: Color,
    onPrimary: Color,
    primaryContainer: Color,
    onPrimaryContainer: Color,
    secondaryContainer: Color,
    onSecondaryContainer: Color,
    background: Color,
    onBackground: Color,
    surface: Color,
    onSurface: Color,
    surfaceVariant: Color,
    onSurfaceVariant: Color,
    error: Color,
): ColorScheme = androidx.compose.material3.darkColorScheme(
    primary = primary, onPrimary = onPrimary, primaryContainer = primaryContainer,
    onPrimaryContainer = onPrimaryContainer, secondaryContainer = secondaryContainer,
    onSecondaryContainer = onSecondaryContainer, background = background, onBackground = onBackground,
    surface = surface, onSurface = onSurface, surfaceVariant = surfaceVariant,
    onSurfaceVariant = onSurfaceVariant, error = error,
)

@Composable
fun MaterialTheme(colorScheme: ColorScheme, content: @Composable () -> Unit) {
    M3Theme(colorScheme = colorScheme, content = content)
}

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = TextStyle.Default,
) {
    M3Text(
        text = text, modifier = modifier, color = color, fontSize = fontSize, fontWeight = fontWeight,
        letterSpacing = letterSpacing, textAlign = textAlign, overflow = overflow, maxLines = maxLines, style = style,
    )
}

@Composable
fun Icon(imageVector: ImageVector, contentDescription: String?, modifier: Modifier = Modifier) {
    M3Icon(imageVector, contentDescription, modifier)
}

/** A plain surface in the theme's colours. */
@Composable
fun Surface(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    // The colour is always the scheme's surface, and no shape or colours can be passed, unlike the
    // library's Surface, which takes them as parameters.
    M3Surface(modifier = modifier, color = M3Theme.colorScheme.surface) { Box(content = content) }
}

class ClickableSurfaceShape internal constructor(val shape: Shape)

class ClickableSurfaceColors internal constructor(
    val containerColor: Color,
    val contentColor: Color,
    val focusedContainerColor: Color,
    val focusedContentColor: Color,
)

object ClickableSurfaceDefaults {
    fun shape(shape: Shape = RoundedCornerShape(8.dp)) = ClickableSurfaceShape(shape)

    @Composable
    @ReadOnlyComposable
    fun colors(
        containerColor: Color = M3Theme.colorScheme.surface,
        contentColor: Color = M3Theme.colorScheme.onSurface,
        focusedContainerColor: Color = M3Theme.colorScheme.onSurface,
        focusedContentColor: Color = M3Theme.colorScheme.surface,
    ) = ClickableSurfaceColors(containerColor, contentColor, focusedContainerColor, focusedContentColor)
}

/** A clickable surface that takes its focused colours while it has focus. */
@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: ClickableSurfaceShape = ClickableSurfaceDefaults.shape(),
    colors: ClickableSurfaceColors = ClickableSurfaceDefaults.colors(),
    content: @Composable BoxScope.() -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // Only the colours change with focus here; the library's clickable Surface also takes scale,
    // border and glow settings for the focused state.
    M3Surface(
        onClick = onClick,
        modifier = modifier,
        shape = shape.shape,
        color = if (focused) colors.focusedContainerColor else colors.containerColor,
        contentColor = if (focused) colors.focusedContentColor else colors.contentColor,
        interactionSource = interaction,
    ) { Box(content = content) }
}

/** A button that turns light with dark text while it has focus. */
@Composable
fun Button(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val scheme = M3Theme.colorScheme
    M3Button(
        onClick = onClick,
        modifier = modifier,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (focused) scheme.onSurface else scheme.surfaceVariant,
            contentColor = if (focused) scheme.surface else scheme.onSurface,
        ),
        border = if (focused) BorderStroke(2.dp, scheme.primary) else null,
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 10.dp),
        interactionSource = interaction,
        content = content,
    )
}

/** How much a card grows while it has focus. */
class CardScale internal constructor(val focusedScale: Float)

/** A component's border. */
class Border(val border: BorderStroke)

/** The border a card shows while it has focus. */
class CardBorder internal constructor(val focusedBorder: BorderStroke?)

object CardDefaults {
    fun scale(focusedScale: Float = 1.1f) = CardScale(focusedScale)

    /**
     * Only a focused border is kept; the library's CardDefaults.border also takes borders for the
     * unfocused and pressed states.
     */
    @Composable
    @ReadOnlyComposable
    fun border(focusedBorder: Border) = CardBorder(focusedBorder.border)
}

/** A card: click (and long press where given), scaled and bordered while it has focus. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Card(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    scale: CardScale = CardDefaults.scale(),
    border: CardBorder = CardBorder(null),
    content: @Composable ColumnScope.() -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(10.dp)
    val focusedBorder = border.focusedBorder
    Column(
        modifier = modifier
            .scale(if (focused) scale.focusedScale else 1f)
            .then(if (focused && focusedBorder != null) Modifier.border(focusedBorder, shape) else Modifier)
            .clip(shape)
            .combinedClickable(interactionSource = interaction, indication = null, onLongClick = onLongClick, onClick = onClick),
    ) {
        // The content colour stays onSurface whatever the focus, and the container only swaps
        // surface for surfaceVariant; the library's Card takes its colours from a colors parameter
        // this stub lacks.
        CompositionLocalProvider(LocalContentColor provides M3Theme.colorScheme.onSurface) {
            M3Surface(color = if (focused) M3Theme.colorScheme.surfaceVariant else M3Theme.colorScheme.surface) {
                Column(content = content)
            }
        }
    }
}
