package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

/** A title found outside the catalogue by `GET /catalog/discover`; [source] names where. */
@Serializable
data class DiscoveredTitle(
    val imdbId: String,
    val title: String,
    val year: Int? = null,
    val posterPath: String? = null,
    val originalTitle: String? = null,
    val inCatalog: Boolean = false,
    val source: String? = null,
)
