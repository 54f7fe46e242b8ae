/*
 * Binds one RowItem to its select callback as a no-argument click handler.
 */
package cz.quavimex.tv.ui.screens

import cz.quavimex.tv.data.RowItem

internal class CategoryTabItemClick(
    private val onSelect: (RowItem) -> Unit,
    private val item: RowItem,
) : () -> Unit {
    override fun invoke() { onSelect(item) }
}
