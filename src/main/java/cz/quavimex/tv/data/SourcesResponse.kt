/*
 * Serializable sources for an imdbId; absent season and episode decode as null.
 */
package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class SourcesResponse(
    val imdbId: String,
    val season: Int? = null,
    val episode: Int? = null,
    val origin: String,
    val sources: List<Source>,
)
