package cz.quavimex.tv.ui.components

import cz.quavimex.tv.data.RowItem

/**
 * Returns null for every item, so lazy lists fall back to position-based keys.
 */
internal object CatalogRowNoKey : (RowItem) -> Any?
{
    override fun invoke(item: RowItem): Nothing? = null
}
