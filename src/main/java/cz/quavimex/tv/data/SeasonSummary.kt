/*
 * Serializable summary of one season.
 */
package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

/**
 * Name, airDate and posterPath default to null, so decoded input may omit them.
 */
@Serializable
data class SeasonSummary(
    val seasonNumber: Int,
    val name: String? = null,
    val episodeCount: Int,
    val airDate: String? = null,
    val posterPath: String? = null,
)
