/*
 * Serializable reply to a heartbeat batch: accepted and duplicate counts, plus a stop flag.
 */
package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatResponse(
    val accepted: Int,
    val duplicates: Int,
    val stop: Boolean,
    val stopReason: String? = null,
)
