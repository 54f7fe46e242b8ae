/*
 * Turns an index into the key of the title summary at that position.
 */
package cz.quavimex.tv.ui.components

import cz.quavimex.tv.data.TitleSummary

internal class TitleRowKey(private val key: (TitleSummary) -> Any, private val items: List<TitleSummary>) :
    (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
