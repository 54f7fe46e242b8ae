/*
 * Shows a genre tag's label as Text in a row scope, such as the content slot of a button.
 */
package cz.quavimex.tv.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text

import cz.quavimex.tv.data.GenreTag

internal class GenreLabel(private val genre: GenreTag) {
  @Composable
  fun RowScope.Content() {
    Text(genre.label)
  }
}
