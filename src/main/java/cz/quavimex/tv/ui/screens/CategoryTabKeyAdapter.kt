/*
 * Adapts a per-RowItem key function into an index-based key lookup over the captured list.
 */
package cz.quavimex.tv.ui.screens

import cz.quavimex.tv.data.RowItem

class CategoryTabKeyAdapter(
    private val key: (RowItem) -> Any,
    private val items: List<RowItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
