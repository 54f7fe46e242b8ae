package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

/**
 * Paging envelope with a page of [TitleSummary] items.
 */
@Serializable
data class TitleSummaryPage(
    val items: List<TitleSummary>,
    val page: Int,
    val pageSize: Int,
    val total: Int,
    val hasMore: Boolean,
)
