/*
 * Renders a TV search screen that passes every keystroke to the view model's onQueryChange and
 * redraws from its state flow, which is collected with lifecycle awareness. That state drives
 * three things: a status line, a grid of catalog matches that open through onSelect, and a second
 * block of titles found outside the catalog that can be imported. An import card calls the view
 * model's add with onSelect as the completion callback, so both sections lead to the same
 * navigation. The text field's own text is held locally rather than read back from state.
 */
package cz.quavimex.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import cz.quavimex.tv.data.RowItem
import cz.quavimex.tv.ui.components.ErrorState
import cz.quavimex.tv.ui.components.ImportCard
import cz.quavimex.tv.ui.components.PosterCard
import cz.quavimex.tv.ui.components.SectionHeader
import cz.quavimex.tv.ui.theme.cardGap
import cz.quavimex.tv.ui.theme.cardWidth
import cz.quavimex.tv.ui.theme.screenPadding

/** Searches the catalog by title and shows the matches as [PosterCard]s.
 *  Titles found outside the catalog are listed as [ImportCard]s and can be
 *  added through the view model. */
@Composable
fun SearchScreen(
    onSelect: (imdbId: String) -> Unit,
    viewModel: SearchViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Focus the field on entry so the user can type immediately.
    val focusRequester = remember { FocusRequester() }
    // The field shows this local text, so typing echoes at once. The list sections below read
    // state.query, which may lag behind it.
    var value by remember { mutableStateOf("") }
    // The Unit key runs this once per entry into composition. runCatching absorbs the exception
    // requestFocus throws if the requester is not yet attached to a focusable node.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = screenPadding, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Surface(modifier = Modifier.fillMaxWidth()) {
            BasicTextField(
                value = value,
                onValueChange = { value = it; viewModel.onQueryChange(it) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .focusRequester(focusRequester),
                textStyle = TextStyle(
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 24.sp,
                ),
                singleLine = true,
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                decorationBox = { inner ->
                    if (value.isEmpty()) {
                        // The placeholder appears only while the local text is empty. It is drawn
                        // before inner(), so the cursor sits on top of it.
                        Text("Hledat film nebo seriál",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.titleMedium)
                    }
                    inner()
                },
            )
        }

        when {
            // Error takes precedence: when both error and loading are set, only the error line
            // shows.
            state.error != null ->
                Text(state.error ?: "", color = MaterialTheme.colorScheme.error,
                     style = MaterialTheme.typography.bodyMedium)
            state.loading ->
                Text("Hledám…", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }

        // Adaptive fits as many columns, each at least cardWidth + cardGap wide, as the width
        // allows.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(cardWidth + cardGap),
            contentPadding = PaddingValues(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(cardGap),
        ) {
            // The header needs at least two characters after trimming. For example, " a " trims to
            // "a" and shows no header. While loading, the count may still read 0.
            if (state.query.trim().length >= 2) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    SectionHeader("V katalogu", "${state.results.size} nalezeno", 0.dp)
                }
            }

            // Requiring !loading keeps "nothing found" from flashing while a search is still
            // pending.
            if (state.results.isEmpty() && state.query.trim().length >= 2 && !state.loading) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    EmptyState(
                        title = "Nic jsme nenašli",
                        body = "Zkus jiné klíčové slovo nebo zkrať název.",
                    )
                }
            }

            // Lazy grid keys must be unique, and imdbId keeps each card's identity stable as
            // results change.
            items(state.results, key = { it.imdbId }) { item ->
                PosterCard(item = RowItem(item), onClick = { onSelect(item.imdbId) })
            }

            // A discovery error alone is enough to show this header, so the message appears even
            // when the discovered list is empty.
            if (state.discovered.isNotEmpty() || state.discoverError != null) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Column {
                        // The count slot carries a source note. Any discoverySource other than
                        // "tmdb" or "imdb", including null, gets the Wikidata text.
                        SectionHeader(
                            title = "Dohledáno mimo katalog",
                            count = when (state.discoverySource) {
                                "tmdb" -> "TMDB — přidej a teprve pak se hledá na Webshare"
                                "imdb" -> "IMDb + Wikidata — přidej a teprve pak se hledá na Webshare"
                                else -> "Wikidata — přidej a teprve pak se hledá na Webshare"
                            },
                            0.dp,
                        )
                        state.discoverError?.let {
                            Text(it, color = MaterialTheme.colorScheme.error,
                                 style = MaterialTheme.typography.bodyMedium,
                                 modifier = Modifier.padding(top = 4.dp))
                        }
                    }
                }
            }
            // The "discover-" prefix keeps these keys distinct from the catalog keys, since one
            // imdbId can appear in both lists. originalTitle is passed only when it differs from
            // title. Only the card whose id matches state.importing shows import progress.
            items(state.discovered, key = { "discover-${it.imdbId}" }) { discovered ->
                ImportCard(
                    title = discovered.title,
                    year = discovered.year,
                    posterUrl = discovered.posterPath,
                    originalTitle = discovered.originalTitle
                        ?.takeIf { it != discovered.title },
                    importing = state.importing == discovered.imdbId,
                    onClick = { viewModel.add(discovered, onAdded = onSelect) },
                )
            }
        }
    }
}

/**
 * Gives the empty-result case its own name while reusing the ErrorState layout.
 */
@Composable
private fun EmptyState(title: String, body: String) {
    ErrorState(title = title, body = body)
}
