/*
 * One serializable page of ProgressItem results plus paging fields.
 */
package cz.quavimex.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class ProgressPage(
    val items: List<ProgressItem>,
    val page: Int,
    val pageSize: Int,
    val total: Int,
    val hasMore: Boolean,
)
