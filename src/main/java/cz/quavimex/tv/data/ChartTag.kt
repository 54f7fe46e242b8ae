/*
 * Serializable chart tag record whose count falls back to zero when the input omits it.
 */
package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class ChartTag(
    val key: String,
    val label: String,
    val type: String,
    val count: Int = 0,
)
