/*
 * Adapts a per-ChartTag content type function into an index-based lookup over the captured list.
 */
package cz.quavimex.tv.ui.screens

import cz.quavimex.tv.data.ChartTag

class PersonalTabChartContentTypeAdapter(
    private val contentType: (ChartTag) -> Any?,
    private val items: List<ChartTag>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
