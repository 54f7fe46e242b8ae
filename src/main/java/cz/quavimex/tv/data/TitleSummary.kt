package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

/** A title as catalogue lists show it. */
@Serializable
data class TitleSummary(
    val imdbId: String,
    val type: String,
    val title: String,
    val year: Int? = null,
    val posterPath: String? = null,
)
