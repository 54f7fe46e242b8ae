/*
 * Serializable wrapper that carries a list of heartbeats as a single batch object.
 */
package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatBatch(
    val beats: List<Heartbeat>,
)
