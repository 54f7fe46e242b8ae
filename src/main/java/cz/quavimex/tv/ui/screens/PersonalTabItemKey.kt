/*
 * Looks up the GenreTag at an index and returns the key function's result.
 */
package cz.quavimex.tv.ui.screens

import cz.quavimex.tv.data.GenreTag

internal class PersonalTabItemKey(
    private val key: (GenreTag) -> Any,
    private val items: List<GenreTag>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
