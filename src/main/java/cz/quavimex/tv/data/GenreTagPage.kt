/*
 * Wraps a serializable list of GenreTag; missing items decode as an empty list.
 */
package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class GenreTagPage(
    val items: List<GenreTag> = emptyList(),
)
