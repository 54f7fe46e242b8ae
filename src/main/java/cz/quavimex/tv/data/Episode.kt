package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

/** One episode of a season. */
@Serializable
data class Episode(
    val id: Int,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val name: String? = null,
    val stillPath: String? = null,
)

/** Key of an episode in progress maps; a film (no season or episode) keys as "0:0". */
fun episodeKey(season: Int?, episode: Int?): String = "${season ?: 0}:${episode ?: 0}"
