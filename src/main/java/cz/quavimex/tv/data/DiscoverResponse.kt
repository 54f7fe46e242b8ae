/*
 * Serializable payload of discovered titles plus an availability flag.
 */
package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

/**
 * Absent keys decode to an empty list and true.
 */
@Serializable
data class DiscoverResponse(
    val items: List<DiscoveredTitle> = emptyList(),
    val available: Boolean = true,
)
