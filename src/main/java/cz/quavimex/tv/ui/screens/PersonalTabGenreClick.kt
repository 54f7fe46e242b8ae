/*
 * Binds one GenreTag to its genre callback as a no-argument click handler.
 */
package cz.quavimex.tv.ui.screens

import cz.quavimex.tv.data.GenreTag

internal class PersonalTabGenreClick(
    private val onGenre: (GenreTag) -> Unit,
    private val genre: GenreTag,
) : () -> Unit {
    override fun invoke() { onGenre(genre) }
}
