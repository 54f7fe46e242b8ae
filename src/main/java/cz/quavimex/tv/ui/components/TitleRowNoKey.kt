/*
 * Returns null for every title summary, whatever it holds.
 */
package cz.quavimex.tv.ui.components

import cz.quavimex.tv.data.TitleSummary

internal object TitleRowNoKey : (TitleSummary) -> Any?
{
    override fun invoke(item: TitleSummary): Nothing? = null
}
