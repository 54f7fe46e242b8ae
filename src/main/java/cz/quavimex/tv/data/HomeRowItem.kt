package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

/**
 * One entry of a home row: a title with optional playback progress
 * and, where given, the [season]/[episode] it refers to.
 */
@Serializable
data class HomeRowItem(
    val title: TitleSummary,
    val progressPercent: Double? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val positionSeconds: Double? = null,
)
