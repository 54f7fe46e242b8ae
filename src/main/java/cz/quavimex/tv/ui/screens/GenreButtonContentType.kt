/*
 * Turns a per-tag content-type function into an index-based one by reading the tag at that index.
 */
package cz.quavimex.tv.ui.screens

import cz.quavimex.tv.data.GenreTag

class GenreButtonContentType(
    private val contentType: (GenreTag) -> Any?,
    private val items: List<GenreTag>,
) : (Int) -> Any? {
  override fun invoke(index: Int) = contentType(items[index])
}
