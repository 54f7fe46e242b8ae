/*
 * Turns a per-tag key function into an index-based one over the tag list.
 */
package cz.quavimex.tv.ui.screens

import cz.quavimex.tv.data.GenreTag

class GenreButtonKey(
    private val key: (GenreTag) -> Any,
    private val items: List<GenreTag>,
) : (Int) -> Any {
  override fun invoke(index: Int) = key(items[index])
}
