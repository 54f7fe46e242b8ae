/*
 * Serializable record of one titled entry; year and posterPath default to null, so decoded input
 * may omit them, while other fields are required.
 */
package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class FilmographyItem(
    val imdbId: String,
    val title: String,
    val year: Int? = null,
    val type: String,
    val inCatalog: Boolean,
    val posterPath: String? = null
)
