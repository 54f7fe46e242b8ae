/*
 * Renders the TV home screen from a HomeViewModel state: a loading view, a retryable error, or a
 * ready layout with a top bar of actions and tabs above the active tab's content. HomeScreen
 * collects the view model's flows and the active account, and starts loading and update checks
 * through LaunchedEffect. The first tab shows PersonalTab, built from rows, charts and genres
 * already in the Ready state. Any other tab shows CategoryTab, which asks the view model to open
 * that tab and then reads its per-key state from a separate map.
 */
package cz.quavimex.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.material3.Button
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import cz.quavimex.tv.data.CatalogRow
import cz.quavimex.tv.data.ChartTag
import cz.quavimex.tv.data.GenreTag
import cz.quavimex.tv.data.HomeTab
import cz.quavimex.tv.data.RowItem
import cz.quavimex.tv.di.ServiceLocator
import cz.quavimex.tv.ui.components.ErrorState
import cz.quavimex.tv.ui.components.CatalogRowView
import cz.quavimex.tv.ui.components.LoadingState
import cz.quavimex.tv.ui.components.SectionHeader
import cz.quavimex.tv.ui.theme.cardGap
import cz.quavimex.tv.ui.theme.cardWidth
import cz.quavimex.tv.ui.theme.rowSpacing
import cz.quavimex.tv.ui.theme.screenPadding

/**
 * Takes navigation callbacks from the caller and never navigates by itself; by default it uses the
 * view model scoped to the current owner.
 */
@Composable
fun HomeScreen(
    onSelect: (RowItem) -> Unit,
    onSearch: () -> Unit,
    onAccounts: () -> Unit,
    onGenre: (GenreTag) -> Unit,
    onChart: (ChartTag) -> Unit,
    viewModel: HomeViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Refresh rows whenever the active account changes.
    val account by ServiceLocator.activeAccount.collectAsStateWithLifecycle()
    // Keyed on the user id, so ensureLoaded runs again each time the id changes, including a
    // switch to no account, where it receives null.
    LaunchedEffect(account?.userId) { viewModel.ensureLoaded(account?.userId) }
    val update by viewModel.update.collectAsStateWithLifecycle()
    val updateMessage by viewModel.updateMessage.collectAsStateWithLifecycle()
    // Keyed on Unit, so the update check runs once each time HomeScreen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { viewModel.checkForUpdate() }
    // Remembered outside the when branches, so the same requester lives across state changes; it
    // is attached only to the search button below.
    val firstCard = remember { FocusRequester() }

    when (val current = state) {
        HomeViewModel.State.Loading -> LoadingState()
        is HomeViewModel.State.Failed -> ErrorState(
            title = "Katalog není k dispozici",
            body = current.message,
            actionLabel = "Zkusit znovu",
            onAction = { viewModel.refresh() },
        )
        is HomeViewModel.State.Ready -> {
            // Saved with rememberSaveable, so the chosen index survives configuration changes
            // while HomeScreen stays in the back stack.
            var selectedTab by rememberSaveable { mutableIntStateOf(0) }
            val tabs = current.tabs
            // Clamps a stale index when the tab list shrinks. With 3 tabs and a saved index of 5,
            // safeTab becomes 2. With no tabs, the upper bound is raised from -1 to 0, so safeTab
            // is 0.
            val safeTab = selectedTab.coerceIn(0, (tabs.size - 1).coerceAtLeast(0))
            // Runs once when the Ready branch enters composition. runCatching keeps a failed focus
            // request from crashing the screen.
            LaunchedEffect(Unit) { runCatching { firstCard.requestFocus() } }
            Column(Modifier.fillMaxSize()) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = screenPadding, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Initial focus lands here, on the search button, because it is the only
                    // element holding firstCard.
                    IconAction(Icons.Default.Search, "Hledat", onSearch, Modifier.focusRequester(firstCard))
                    IconAction(Icons.Default.Refresh, "Obnovit katalog", { viewModel.refresh() })
                    // weight(1f) gives the tab strip all width left over after the fixed-size icon
                    // buttons and the optional update button.
                    TabStrip(tabs, safeTab, { selectedTab = it }, Modifier.weight(1f))
                    // The update button appears only while the view model exposes a non-null
                    // release.
                    update?.let { release ->
                        Button(onClick = viewModel::installUpdate) {
                            Text("Aktualizovat na ${release.versionName}")
                        }
                    }
                    // Shows the active account's label as the button's content description, or a
                    // fixed text when no account is set.
                    IconAction(Icons.Default.Person, account?.label ?: "Účty", onAccounts)
                }
                updateMessage?.let { text ->
                    Text(
                        text,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(horizontal = screenPadding)
                    )
                }

                // Index 0 is always the personal tab. An empty tab list also falls back here,
                // because getOrNull returns null.
                val category = tabs.getOrNull(safeTab)
                if (category == null || safeTab == 0) {
                    PersonalTab(
                        rows = current.rows,
                        genres = current.genres,
                        charts = current.charts,
                        onSelect = onSelect,
                        onForget = viewModel::forget,
                        onGenre = onGenre,
                        onChart = onChart,
                    )
                } else {
                    // Only the category key is passed on; CategoryTab loads and observes that
                    // tab's content itself.
                    CategoryTab(category.key, viewModel, onSelect)
                }
            }
        }
    }
}

/**
 * Lays out one vertical list: catalog rows first, then a chart strip, then a genre strip. Each
 * strip is a single outer item holding its own horizontal LazyRow.
 */
@Composable
private fun PersonalTab(
    rows: List<CatalogRow>,
    genres: List<GenreTag>,
    charts: List<ChartTag>,
    onSelect: (RowItem) -> Unit,
    onForget: (RowItem) -> Unit,
    onGenre: (GenreTag) -> Unit,
    onChart: (ChartTag) -> Unit,
) {
    val listState = rememberLazyListState()
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = screenPadding / 2),
        verticalArrangement = Arrangement.spacedBy(rowSpacing)
    ) {
        // The empty-rows message does not hide the other sections; charts and genres still render
        // after it when present.
        if (rows.isEmpty()) item { EmptyRowsMessage() }
        // Uses the index-based items overload, so key and contentType are produced per index from
        // the rows list.
        items(
            rows.size,
            key = PersonalTabKeyAdapter({ it.key }, rows),
            contentType = PersonalTabContentTypeAdapter(PersonalTabRowDefaultContentType, rows),
        ) { index ->
            CatalogRowSection(rows[index], onSelect, onForget)
        }
        // The whole chart section is one item of the outer column, and it is left out entirely
        // when there are no charts.
        if (charts.isNotEmpty()) item {
            Column {
                SectionHeader("Žebříčky ČSFD")
                LazyRow(
                    contentPadding = PaddingValues(horizontal = screenPadding),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Built once per LazyRow content pass, then called for each index with the
                    // item scope.
                    val content = PersonalTabChartContent(charts, onChart)
                    items(
                        charts.size,
                        key = PersonalTabChartKeyAdapter({ it.key }, charts),
                        contentType = PersonalTabChartContentTypeAdapter(PersonalTabChartDefaultContentType, charts),
                    ) { index -> content(this, index) }
                }
            }
        }
        if (genres.isNotEmpty()) item {
            Column {
                SectionHeader("Žánry")
                LazyRow(
                    contentPadding = PaddingValues(horizontal = screenPadding),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Genre items are keyed by slug, so two genres with the same slug would break
                    // the lazy list's requirement that keys be unique.
                    items(
                        genres.size,
                        key = PersonalTabItemKey({ it.slug }, genres),
                        contentType = PersonalTabItemContentType(PersonalTabDefaultContentType, genres),
                    ) { index ->
                        GenreCard(genres[index], onGenre)
                    }
                }
            }
        }
    }
}

/**
 * Shows one non-personal tab. It reads that tab's entry from the view model's tabs map and treats
 * a missing entry the same as Loading.
 */
@Composable
private fun CategoryTab(
    key: String,
    model: HomeViewModel,
    onSelect: (RowItem) -> Unit,
) {
    val tabs by model.tabs.collectAsStateWithLifecycle()
    // Keyed on the tab key, so switching tabs asks the view model to open the new one; returning
    // to an earlier key runs openTab again.
    LaunchedEffect(key) { model.openTab(key) }
    val gridState = rememberLazyGridState()
    when (val value = tabs[key]) {
        null, HomeViewModel.TabState.Loading -> LoadingState()
        is HomeViewModel.TabState.Failed -> ErrorState("Kategorie se nenačetla", value.message)
        is HomeViewModel.TabState.Ready -> if (value.items.isEmpty()) {
            // A successful load with no items gets its own message instead of an empty grid.
            ErrorState("Prázdná kategorie", "V této kategorii zatím nic není.")
        } else {
            LazyVerticalGrid(
                state = gridState,
                columns = GridCells.Adaptive(cardWidth + cardGap),
                contentPadding = PaddingValues(horizontal = screenPadding, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalArrangement = Arrangement.spacedBy(cardGap)
            ) {
                val content = CategoryTabItemContent(value.items, onSelect)
                items(
                    value.items.size,
                    key = CategoryTabKeyAdapter({ "${it.title.imdbId}-${it.season}-${it.episode}" }, value.items),
                    contentType = CategoryTabContentTypeAdapter(CategoryTabDefaultContentType, value.items),
                ) { index -> content(this, index) }
            }
        }
    }
}

/**
 * A 40 dp circular button whose container and content colors swap on focus. The label serves only
 * as the icon's content description.
 */
@Composable
private fun IconAction(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        onClick = onClick,
        modifier = modifier.size(40.dp),
        shape = ClickableSurfaceDefaults.shape(CircleShape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
            focusedContainerColor = MaterialTheme.colorScheme.onSurface,
            focusedContentColor = MaterialTheme.colorScheme.surface,
        )
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Icon(icon, label, Modifier.size(20.dp))
        }
    }
}

@Composable
private fun TabStrip(
    tabs: List<HomeTab>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keep the selected tab scrolled into view.
    val listState = rememberLazyListState()
    // Runs again whenever the selected index changes and animates the strip so that tab is brought
    // into view.
    LaunchedEffect(selected) {
        // Scroll failures are ignored.
        runCatching { listState.animateScrollToItem(selected) }
    }
    LazyRow(
        modifier = modifier,
        state = listState,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        val content = TabStripItemContent(tabs, selected, onSelect)
        // Tabs are keyed by their key, so a reordered tab keeps its item state.
        items(tabs.size, key = TabStripItemKey({ _, tab -> tab.key }, tabs), contentType = TabStripItemContentType(tabs)) { index ->
            content(this, index)
        }
    }
}

@Composable
private fun EmptyRowsMessage() {
    ErrorState(
        title = "Katalog neobsahuje žádné položky",
        body = "Backend odpovídá, ale aktuální manifest je prázdný.",
    )
}

/**
 * Wraps CatalogRowView and passes the forget callback only for the row kind checked below; every
 * other row gets null.
 */
@Composable
private fun CatalogRowSection(row: CatalogRow, onSelect: (RowItem) -> Unit, onForget: (RowItem) -> Unit) {
    // Only the "continue" row lets entries be forgotten.
    CatalogRowView(
        row = row,
        onSelect = onSelect,
        onForget = if (row.kind == "continue") onForget else null,
    )
}

@Composable
private fun GenreCard(genre: GenreTag, onGenre: (GenreTag) -> Unit) {
    // Remembered on both the callback and the genre, so the click action is rebuilt only when one
    // of them changes.
    val genreAction = remember(onGenre, genre) { PersonalTabGenreClick(onGenre, genre) }
    Button(onClick = genreAction) { GenreLabelContent(genre)(this) }
}
