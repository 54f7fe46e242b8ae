/*
 * Adapts a per-CatalogRow key function into an index-based key lookup over the captured list.
 */
package cz.quavimex.tv.ui.screens

import cz.quavimex.tv.data.CatalogRow

class PersonalTabKeyAdapter(
    private val key: (CatalogRow) -> Any,
    private val items: List<CatalogRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
