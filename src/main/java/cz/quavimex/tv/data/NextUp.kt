/*
 * Serializable episode reference by imdbId, season and episode number; name may be absent and
 * defaults to null.
 */
package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class NextUp(
    val imdbId: String,
    val season: Int,
    val episode: Int,
    val name: String? = null,
)
