/*
 * Records how far playback of a title got, in seconds and percent, with optional season and
 * episode.
 */
package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

/**
 * Missing season or episode decode as null; every other field must be present.
 */
@Serializable
data class ProgressItem(
    val title: TitleSummary,
    val season: Int? = null,
    val episode: Int? = null,
    val positionSeconds: Double,
    val durationSeconds: Double,
    val percent: Double,
    val finished: Boolean,
    val updatedAt: String,
)
