/*
 * Passes both the index and the HomeTab at that index to the key function.
 */
package cz.quavimex.tv.ui.screens

import cz.quavimex.tv.data.HomeTab

internal class TabStripItemKey(
    private val key: (Int, HomeTab) -> Any,
    private val items: List<HomeTab>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
