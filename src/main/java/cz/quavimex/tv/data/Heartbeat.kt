/*
 * Holds one serializable playback report: session, sequence number, media, position, duration and
 * state.
 */
package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so decoded input may omit them.
 */
@Serializable
data class Heartbeat(
    val sessionId: String,
    val clientSeq: Int,
    val imdbId: String,
    val season: Int? = null,
    val episode: Int? = null,
    val ident: String? = null,
    val positionSeconds: Double,
    val durationSeconds: Double,
    val state: String,
    val clientTime: String,
    val event: String? = null,
)
