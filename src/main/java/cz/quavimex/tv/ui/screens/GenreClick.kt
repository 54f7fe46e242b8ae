/*
 * Click handler that passes its fixed genre tag to the onGenre callback when invoked.
 */
package cz.quavimex.tv.ui.screens

import cz.quavimex.tv.data.GenreTag

internal class GenreClick(
    private val onGenre: (GenreTag) -> Unit,
    private val genre: GenreTag,
) : () -> Unit {
  override fun invoke() = onGenre(genre)
}
