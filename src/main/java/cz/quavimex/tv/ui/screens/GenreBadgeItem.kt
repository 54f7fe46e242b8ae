/*
 * Draws the genre at a given list index as a Badge that shows the genre's name, inside a lazy list
 * item.
 */
package cz.quavimex.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cz.quavimex.tv.data.Genre
import cz.quavimex.tv.ui.components.Badge

class GenreBadgeItem(private val items: List<Genre>) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
    Badge(items[index].name)
  }
}
