/*
 * Serializable genre record; count becomes 0 when decoded input omits it.
 */
package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class GenreTag(
    val slug: String,
    val label: String,
    val count: Int = 0,
)
