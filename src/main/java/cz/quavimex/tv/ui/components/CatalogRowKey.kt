/*
 * Turns an index into the key of the item at that position.
 */
package cz.quavimex.tv.ui.components

import cz.quavimex.tv.data.RowItem

internal class CatalogRowKey(private val key: (RowItem) -> Any, private val items: List<RowItem>) :
    (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
