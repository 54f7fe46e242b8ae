/*
 * Serializable limits on concurrent streams, hourly links and daily bytes, each paired with
 * current usage.
 */
package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class Quotas(
    val maxConcurrentStreams: Int,
    val maxLinksPerHour: Int,
    val maxBytesPerDay: Long,
    val usedConcurrentStreams: Int,
    val usedLinksThisHour: Int,
    val usedBytesToday: Long,
)
