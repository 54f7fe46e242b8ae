package cz.quavimex.tv.data

/**
 * A titled row of [RowItem]s. [kind] defaults to `""`.
 */
data class CatalogRow(
    val key: String,
    val title: String,
    val items: List<RowItem>,
    val note: String? = null,
    val kind: String = "",
)
