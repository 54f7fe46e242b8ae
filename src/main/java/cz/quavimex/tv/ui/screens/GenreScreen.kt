/*
 * Shows a grid of poster cards for a genre or a chart, with both public screens delegating to one
 * private composable. Each caller remembers a suspend loader and passes a prefixed reload key. The
 * shared composable keeps the list and the error in state tied to that key and reloads when the
 * key changes. It shows an error, a spinner, an empty message or the grid, and a picked card
 * passes its imdbId to onSelect.
 */
package cz.quavimex.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import cz.quavimex.tv.data.KinoError
import cz.quavimex.tv.data.RowItem
import cz.quavimex.tv.data.TitleSummary
import cz.quavimex.tv.di.ServiceLocator
import cz.quavimex.tv.ui.components.ErrorState
import cz.quavimex.tv.ui.components.LoadingState
import cz.quavimex.tv.ui.components.PosterCard
import cz.quavimex.tv.ui.theme.cardGap
import cz.quavimex.tv.ui.theme.cardWidth
import cz.quavimex.tv.ui.theme.screenPadding

/** Sdílené jádro žánrové stránky a žebříčků: mřížka plakátů nebo prázdný stav. */
@Composable
private fun TitleGridScreen(
    label: String,
    note: String,
    numbered: Boolean,
    load: suspend () -> List<TitleSummary>,
    empty: String,
    reloadKey: String,
    onSelect: (String) -> Unit,
) {
    // Null means not loaded yet. Because both states are remembered under reloadKey, a new key
    // resets them, so the loading state shows instead of the previous list.
    var titles by remember(reloadKey) { mutableStateOf<List<TitleSummary>?>(null) }
    var error by remember(reloadKey) { mutableStateOf<String?>(null) }

    // Restarts and cancels any running load whenever reloadKey changes. Only KinoError is caught
    // here, so any other exception from load is not handled.
    LaunchedEffect(reloadKey) {
        error = null
        try {
            titles = load()
        } catch (e: KinoError) {
            error = e.message ?: "Seznam se nenačetl"
            titles = emptyList()
        }
    }

    // Local copies of the delegated state let the when branches smart-cast loaded to a non-null
    // list.
    val loaded = titles
    val failure = error
    // The failure branch must come first: after an error, titles is an empty list and would
    // otherwise show the empty message.
    when {
        failure != null -> ErrorState(label, failure)
        loaded == null -> LoadingState()
        loaded.isEmpty() -> ErrorState(label, empty)
        else -> Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = screenPadding, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(label, style = MaterialTheme.typography.headlineMedium)
            Text(
                "${loaded.size} $note",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            // Fits as many columns as the width allows at cardWidth plus cardGap each.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(cardWidth + cardGap),
                contentPadding = PaddingValues(bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalArrangement = Arrangement.spacedBy(cardGap),
            ) {
                // imdbId is the item key, so ids must be unique within the list. With numbered
                // set, index 0 is labelled "#1".
                itemsIndexed(loaded, key = { _, title -> title.imdbId }) { index, title ->
                    PosterCard(
                        item = RowItem(title),
                        onClick = { onSelect(title.imdbId) },
                        numberLabel = if (numbered) "#${index + 1}" else null,
                    )
                }
            }
        }
    }
}

/** Obsah žánru podle jeho slugu. */
@Composable
fun GenreScreen(slug: String, label: String, onSelect: (String) -> Unit) {
    // Keyed on slug so the loader lambda stays the same across recompositions.
    val load = remember(slug) {
        suspend { ServiceLocator.catalog.genre(slug) }
    }
    // The "genre:" prefix keeps a genre slug from matching a chart key of the same text.
    TitleGridScreen(label, "titulů", false, load, "V tomhle žánru zatím nic není.", "genre:$slug", onSelect)
}

/** Žebříček titulů z katalogu s pořadovými čísly. */
@Composable
fun ChartScreen(key: String, label: String, onSelect: (String) -> Unit) {
    // Keyed on key, matching the "chart:" reload key below.
    val load = remember(key) {
        suspend { ServiceLocator.catalog.chart(key) }
    }
    TitleGridScreen(
        label,
        "titulů v katalogu",
        true,
        load,
        "Z tohohle žebříčku zatím nic v katalogu není. Naimportuj ho v administraci.",
        "chart:$key",
        onSelect,
    )
}
