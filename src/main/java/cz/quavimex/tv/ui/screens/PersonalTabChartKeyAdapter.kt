/*
 * Adapts a per-ChartTag key function into an index-based key lookup over the captured list.
 */
package cz.quavimex.tv.ui.screens

import cz.quavimex.tv.data.ChartTag

class PersonalTabChartKeyAdapter(
    private val key: (ChartTag) -> Any,
    private val items: List<ChartTag>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
