/*
 * Renders the summary at an index as a PosterCard, wrapping it in a RowItem first.
 */
package cz.quavimex.tv.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cz.quavimex.tv.data.RowItem
import cz.quavimex.tv.data.TitleSummary

internal class TitleRowItemContent(
    private val items: List<TitleSummary>,
    private val onSelect: (TitleSummary) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val summary = items[i]
        val item = RowItem(summary)
        // Remembered per callback and summary, so the click lambda stays the same across
        // recompositions; it gets the summary, not the wrapping RowItem.
        val onSelectTitle = remember(onSelect, summary) { { onSelect(summary) } }
        PosterCard(item = item, onClick = onSelectTitle)
    }
}
