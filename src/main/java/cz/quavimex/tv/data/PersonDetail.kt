/*
 * Serializable person record; every field except id and name has a default, so decoding tolerates
 * their absence.
 */
package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class PersonDetail(
    val id: String,
    val imdbId: String? = null,
    val name: String,
    val imagePath: String? = null,
    val filmography: List<FilmographyItem> = emptyList(),
    val partial: Boolean = false,
)
