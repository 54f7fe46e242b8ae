/*
 * Draws one lazy list entry as a Button for the ChartTag at the given index; a click passes that
 * chart to onChart.
 */
package cz.quavimex.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.tv.material3.Button
import cz.quavimex.tv.data.ChartTag

class PersonalTabChartContent(
    private val items: List<ChartTag>,
    private val onChart: (ChartTag) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val chart = items[index]
        // Keyed on onChart and chart, so the handler is rebuilt only when one of them changes.
        val onClick = remember(onChart, chart) { PersonalTabChartClick(onChart, chart) }
        Button(onClick = onClick) {
            // Passes the Button content's RowScope receiver on to the label renderer.
            ChartLabelContent(chart)(this)
        }
    }
}
