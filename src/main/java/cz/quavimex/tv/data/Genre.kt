/*
 * Serializable pair of numeric id and name; both fields must be present when decoding.
 */
package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class Genre(
    val id: Int,
    val name: String,
)
