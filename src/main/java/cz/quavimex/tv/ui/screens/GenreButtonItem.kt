/*
 * Draws the tag at an index as a Button labelled by GenreLabel, and clicking it passes that tag to
 * onGenre.
 */
package cz.quavimex.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.tv.material3.Button

import cz.quavimex.tv.data.GenreTag

class GenreButtonItem(
    private val items: List<GenreTag>,
    private val onGenre: (GenreTag) -> Unit,
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
    val tag = items[index]
    // Keyed on both the callback and the tag, so recomposition reuses the same click object until
    // either of them changes.
    val onClick = remember(onGenre, tag) { GenreClick(onGenre, tag) }
    Button(onClick = onClick) { with(GenreLabel(tag)) { Content() } }
  }
}
