/*
 * Turns a per-genre key function into an index-based one by looking up the genre at that index
 * first.
 */
package cz.quavimex.tv.ui.screens

import cz.quavimex.tv.data.Genre

class GenreBadgeKey(
    private val key: (Genre) -> Any,
    private val items: List<Genre>,
) : (Int) -> Any {
  override fun invoke(index: Int) = key(items[index])
}
