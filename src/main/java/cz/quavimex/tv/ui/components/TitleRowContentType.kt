/*
 * Turns an index into the content type of the title summary at that position.
 */
package cz.quavimex.tv.ui.components

import cz.quavimex.tv.data.TitleSummary

internal class TitleRowContentType(private val contentType: (TitleSummary) -> Any?, private val items: List<TitleSummary>) :
    (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
