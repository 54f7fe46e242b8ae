/*
 * Groups catalog rows and genre tags; charts and tabs default to empty lists.
 */
package cz.quavimex.tv.data

data class HomeData(
    val rows: List<CatalogRow>,
    val genres: List<GenreTag>,
    val charts: List<ChartTag> = emptyList(),
    val tabs: List<HomeTab> = emptyList(),
)
