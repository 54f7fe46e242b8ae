/*
 * Turns an index into the content type of the item at that position.
 */
package cz.quavimex.tv.ui.components

import cz.quavimex.tv.data.RowItem

internal class CatalogRowContentType(private val contentType: (RowItem) -> Any?, private val items: List<RowItem>) :
    (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
