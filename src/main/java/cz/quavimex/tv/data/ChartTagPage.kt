/*
 * Serializable list of chart tags that decodes to an empty list when items is absent.
 */
package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class ChartTagPage(
    val items: List<ChartTag> = emptyList(),
)
