/*
 * Binds one ChartTag to its chart callback as a no-argument click handler.
 */
package cz.quavimex.tv.ui.screens

import cz.quavimex.tv.data.ChartTag

internal class PersonalTabChartClick(
    private val onChart: (ChartTag) -> Unit,
    private val chart: ChartTag,
) : () -> Unit {
    override fun invoke() { onChart(chart) }
}
