/*
 * Holds a decoded home response; every field has a default, so absent keys become empty lists or
 * false.
 */
package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class HomeResponse(
    val rows: List<HomeRowDto> = emptyList(),
    val tabs: List<HomeTab> = emptyList(),
    val genres: List<GenreTag> = emptyList(),
    val charts: List<ChartTag> = emptyList(),
    val custom: Boolean = false,
)
