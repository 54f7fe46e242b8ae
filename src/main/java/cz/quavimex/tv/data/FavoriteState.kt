package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

/** The favourite flag of a title after `PUT|DELETE /catalog/titles/{id}/favorite`. */
@Serializable
data class FavoriteState(
    val imdbId: String,
    val favorite: Boolean,
)
