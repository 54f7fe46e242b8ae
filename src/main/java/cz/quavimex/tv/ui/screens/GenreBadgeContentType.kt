/*
 * Turns a per-genre content-type function into an index-based one by first reading the genre at
 * that index.
 */
package cz.quavimex.tv.ui.screens

import cz.quavimex.tv.data.Genre

class GenreBadgeContentType(
    private val contentType: (Genre) -> Any?,
    private val items: List<Genre>,
) : (Int) -> Any? {
  override fun invoke(index: Int) = contentType(items[index])
}
