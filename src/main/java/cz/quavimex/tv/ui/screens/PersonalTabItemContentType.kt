/*
 * Looks up the GenreTag at an index and returns contentType applied to it.
 */
package cz.quavimex.tv.ui.screens

import cz.quavimex.tv.data.GenreTag

internal class PersonalTabItemContentType(
    private val contentType: (GenreTag) -> Any?,
    private val items: List<GenreTag>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
