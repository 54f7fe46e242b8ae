/*
 * Renders one tab of a lazy tab strip as a clickable TV Surface whose label comes from
 * TabStripLabel. The tab at the selected index gets the stronger onSurface content color. A
 * focused tab inverts, with an onSurface fill and surface-colored text. Both focusing and clicking
 * a tab call onSelect with its index, through TabStripFocusChanged and TabStripSelectAction.
 */
package cz.quavimex.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import cz.quavimex.tv.data.HomeTab

internal class TabStripItemContent(
    private val items: List<HomeTab>,
    private val selected: Int,
    private val onSelect: (Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val tab = items[index]
        // Selection only changes the unfocused text color; the focused styling is the same for
        // every tab.
        val isSelected = index == selected
        val tabShape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(8.dp))
        val tabColors = ClickableSurfaceDefaults.colors(
            containerColor = Color.Transparent,
            contentColor =
                if (isSelected) {
                    MaterialTheme.colorScheme.onSurface
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
            focusedContainerColor = MaterialTheme.colorScheme.onSurface,
            focusedContentColor = MaterialTheme.colorScheme.surface,
        )
        // Remembered per onSelect and index so the focus and click handlers keep the same
        // instances across recompositions.
        val tabFocusChanged = remember(onSelect, index) { TabStripFocusChanged(onSelect, index) }
        val tabSelectAction = remember(onSelect, index) { TabStripSelectAction(onSelect, index) }
        Surface(
            onClick = tabSelectAction,
            modifier = Modifier.onFocusChanged(tabFocusChanged),
            shape = tabShape,
            colors = tabColors,
        ) {
            TabStripLabel(tab)(this)
        }
    }
}
