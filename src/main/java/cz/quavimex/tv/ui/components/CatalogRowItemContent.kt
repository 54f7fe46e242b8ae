/*
 * Renders the item at an index as a PosterCard, with click callbacks bound to that item.
 */
package cz.quavimex.tv.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cz.quavimex.tv.data.RowItem

internal class CatalogRowItemContent(
    private val items: List<RowItem>,
    private val onSelect: (RowItem) -> Unit,
    private val onLongSelect: ((RowItem) -> Unit)?,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // Remembered per callback and item, so the bound lambda stays the same across
        // recompositions until either one changes.
        val onSelectItem = remember(onSelect, item) { { onSelect(item) } }
        // A null onLongSelect passes null, so the card gets no long-select handler.
        val onLongSelectItem = onLongSelect?.let { cb -> remember(cb, item) { { cb(item) } } }
        PosterCard(item = item, onClick = onSelectItem, onLongSelect = onLongSelectItem)
    }
}
