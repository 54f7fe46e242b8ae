/*
 * Draws one lazy grid cell as a PosterCard for the RowItem at the given index, with a click
 * handler bound to that item.
 */
package cz.quavimex.tv.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cz.quavimex.tv.data.RowItem
import cz.quavimex.tv.ui.components.PosterCard

class CategoryTabItemContent(
    private val items: List<RowItem>,
    private val onSelect: (RowItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // Keyed on both onSelect and item, so the same handler object is reused across
        // recompositions until either changes.
        val onClick = remember(onSelect, item) { CategoryTabItemClick(onSelect, item) }
        PosterCard(item = item, onClick = onClick)
    }
}
