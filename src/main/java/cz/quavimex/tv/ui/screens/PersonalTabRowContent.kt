package cz.quavimex.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cz.quavimex.tv.data.CatalogRow
import cz.quavimex.tv.data.RowItem
import cz.quavimex.tv.ui.components.CatalogRowView

class PersonalTabRowContent(
    private val items: List<Any>,
    private val onSelect: (RowItem) -> Unit,
    private val onForget: (RowItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry must be a CatalogRow; any other type throws ClassCastException. Rows whose
        // kind is not "continue" get a null onForget.
        val row = items[index] as CatalogRow
        // Only the "continue" row lets entries be forgotten.
        CatalogRowView(
            row = row,
            onSelect = onSelect,
            onForget = if (row.kind == "continue") onForget else null,
        )
    }
}
