package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

/**
 * Attributes extracted from one release.
 *
 * `@Serializable` makes it the wire model. An absent optional key decodes to
 * its default value.
 */
@Serializable
data class ParsedAttributes(
    val cleanTitle: String,
    val year: Int? = null,
    val season: Int? = null,
    val episode: Int? = null,
    /** Last episode of a multi-episode range; null when single. */
    val episodeEnd: Int? = null,
    val resolution: String,
    val videoCodec: String,
    val hdr: String,
    val audioCodec: String,
    val audioChannels: String? = null,
    val audioLangs: List<String> = emptyList(),
    /** Empty if none. */
    val subLangs: List<String> = emptyList(),
    val quality: String,
    val releaseGroup: String? = null,
    val is3d: Boolean = false,
    val isExtended: Boolean = false,
    val container: String? = null
)
