/*
 * Serializable page of a row's items with paging fields; absent fields decode to defaults, such as
 * page 1, size 24, no more pages.
 */
package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class HomeRowPage(
    val key: String,
    val title: String,
    val note: String? = null,
    val kind: String,
    val items: List<HomeRowItem> = emptyList(),
    val page: Int = 1,
    val pageSize: Int = 24,
    val hasMore: Boolean = false,
)
