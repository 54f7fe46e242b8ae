package cz.quavimex.tv.ui.components

import cz.quavimex.tv.data.RowItem

/**
 * Returns null for every item, so all items share one content type.
 */
internal object CatalogRowNoContentType : (RowItem) -> Any?
{
    override fun invoke(item: RowItem): Nothing? = null
}
