/*
 * Renders a genre tag as one line of text: its label, then its count in parentheses, so label
 * "Comedy" with count 12 shows "Comedy (12)".
 */
package cz.quavimex.tv.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text
import cz.quavimex.tv.data.GenreTag

internal class GenreLabelContent(
    private val genre: GenreTag,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("${genre.label} (${genre.count})")
    }
}
