/*
 * Renders a chart tag as one line of text: its label, then its count in parentheses, so label
 * "Top" with count 5 shows "Top (5)".
 */
package cz.quavimex.tv.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text
import cz.quavimex.tv.data.ChartTag

internal class ChartLabelContent(
    private val chart: ChartTag,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("${chart.label} (${chart.count})")
    }
}
