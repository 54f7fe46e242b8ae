/*
 * Adapts a per-CatalogRow content type function into an index-based lookup over the captured list.
 */
package cz.quavimex.tv.ui.screens

import cz.quavimex.tv.data.CatalogRow

class PersonalTabContentTypeAdapter(
    private val contentType: (CatalogRow) -> Any?,
    private val items: List<CatalogRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
