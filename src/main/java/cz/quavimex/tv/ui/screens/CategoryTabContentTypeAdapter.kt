/*
 * Adapts a per-RowItem content type function into the index-based lookup a lazy grid expects,
 * reading each item from the captured list.
 */
package cz.quavimex.tv.ui.screens

import cz.quavimex.tv.data.RowItem

class CategoryTabContentTypeAdapter(
    private val contentType: (RowItem) -> Any?,
    private val items: List<RowItem>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
