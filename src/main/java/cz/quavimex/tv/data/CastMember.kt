/*
 * Kotlinx-serializable cast entry where only id and name are required, and the other fields
 * default to null when missing.
 */
package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class CastMember(
    val id: String,
    val imdbId: String? = null,
    val name: String,
    val imagePath: String? = null,
    /** Role/character name. */
    val character: String? = null,
)
