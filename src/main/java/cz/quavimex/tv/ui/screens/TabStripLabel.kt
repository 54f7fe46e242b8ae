/*
 * Draws a tab's title in the labelLarge text style with 14dp horizontal and 8dp vertical padding,
 * as the content slot of a Surface.
 */
package cz.quavimex.tv.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import cz.quavimex.tv.data.HomeTab

/**
 * TabStripItemContent builds one on each composition and invokes it with the Surface's BoxScope.
 */
internal class TabStripLabel(
    private val tab: HomeTab,
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxScope) {
        Text(
            text = tab.title,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
        )
    }
}
