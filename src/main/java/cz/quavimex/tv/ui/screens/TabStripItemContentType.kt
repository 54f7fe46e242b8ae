/*
 * Returns null for every index, after reading items[index], which throws when the index is out of
 * range.
 */
package cz.quavimex.tv.ui.screens

import cz.quavimex.tv.data.HomeTab

internal class TabStripItemContentType(
    private val items: List<HomeTab>,
) : (Int) -> Nothing? {
    override fun invoke(index: Int): Nothing? {
        items[index]
        return null
    }
}
