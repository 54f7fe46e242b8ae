/*
 * Shows one person's details and filmography. The person is loaded through the catalog service,
 * and the screen shows an error, loading or content view depending on the result. Titles already
 * in the catalog open through onSelect. Titles outside it appear as import cards; a click adds the
 * title to the catalog, then opens it. All three state holders are keyed on personId, so moving to
 * another person resets them, and the importing value lets only one import run at a time.
 */
package cz.quavimex.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import coil3.compose.AsyncImage

import cz.quavimex.tv.data.Images
import cz.quavimex.tv.data.KinoError
import cz.quavimex.tv.data.PersonDetail
import cz.quavimex.tv.data.RowItem
import cz.quavimex.tv.data.TitleSummary
import cz.quavimex.tv.di.ServiceLocator
import cz.quavimex.tv.ui.components.ErrorState
import cz.quavimex.tv.ui.components.ImportCard
import cz.quavimex.tv.ui.components.LoadingState
import cz.quavimex.tv.ui.components.PosterCard
import cz.quavimex.tv.ui.components.SectionHeader
import cz.quavimex.tv.ui.theme.cardGap
import cz.quavimex.tv.ui.theme.cardWidth
import cz.quavimex.tv.ui.theme.screenPadding

import kotlinx.coroutines.launch

@Composable
fun PersonScreen(personId: String, name: String, onSelect: (String) -> Unit) {
    // Keying remember on personId drops the previous person's data, so it is not shown while the
    // new one loads.
    var person by remember(personId) { mutableStateOf<PersonDetail?>(null) }
    var error by remember(personId) { mutableStateOf<String?>(null) }
    // Holds the imdbId of the title currently being added, or null when no import is running.
    var importing by remember(personId) { mutableStateOf<String?>(null) }
    // Import coroutines started from click handlers run in this scope, so they are cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()

    // The effect restarts whenever personId changes and clears any earlier error first. Only
    // KinoError is caught here.
    LaunchedEffect(personId) {
        error = null
        try {
            person = ServiceLocator.catalog.person(personId)
        } catch (e: KinoError) {
            // A fixed fallback text is used when the exception carries no message.
            error = e.message ?: "Herce se nepodařilo načíst"
        }
    }

    // Copying the delegated state into a local val lets the else branch use it as non-null.
    val detail = person
    when {
        // The error is checked first, so a set error hides any loaded person.
        error != null -> ErrorState(name, error!!)
        detail == null -> LoadingState()
        else -> {
            Column(
                modifier = Modifier.fillMaxSize().padding(horizontal = screenPadding, vertical = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                    // The photo is drawn only when Images.profile returns a URL; otherwise the row
                    // starts with the text column.
                    Images.profile(detail.imagePath)?.let { url ->
                        AsyncImage(
                            model = url,
                            contentDescription = detail.name,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.size(120.dp, 160.dp),
                        )
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(detail.name, style = MaterialTheme.typography.headlineMedium)
                        // For 12 entries and imdbId "nm123" this reads "12 titulů · nm123"; with
                        // no imdbId it is just "12 titulů".
                        Text(
                            "${detail.filmography.size} titulů" +
                                (detail.imdbId?.let { " · $it" } ?: ""),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // A partial result adds a warning, in the error colour, that only catalog
                        // roles are listed.
                        if (detail.partial) {
                            Text(
                                "Wikidata teď neodpovídají — vidíš jen role z katalogu.",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    }
                }
                SectionHeader(
                    "Filmografie",
                    "tituly mimo katalog jdou rovnou přidat",
                    0.dp,
                )
                // Adaptive columns fit as many columns as the width allows, each at least
                // cardWidth plus cardGap wide.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(cardWidth + cardGap),
                    contentPadding = PaddingValues(bottom = 32.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(cardGap),
                ) {
                    // Lazy grid keys must be unique, so each imdbId may appear only once in the
                    // filmography.
                    items(detail.filmography, key = { it.imdbId }) { item ->
                        if (item.inCatalog) {
                            // Builds a TitleSummary from the filmography entry so the regular
                            // PosterCard can display it through RowItem.
                            val summary = TitleSummary(
                                imdbId = item.imdbId,
                                type = item.type,
                                title = item.title,
                                year = item.year,
                                posterPath = item.posterPath,
                            )
                            PosterCard(
                                item = RowItem(summary),
                                onClick = { onSelect(item.imdbId) },
                            )
                        } else {
                            ImportCard(
                                item.title,
                                item.year,
                                item.posterPath,
                                null,
                                importing == item.imdbId,
                                {
                                    // Only one import at a time; a successful import opens the title
                                    if (importing == null) {
                                        // The id is set before launching, so a second click during
                                        // the suspended call sees a non-null value and is ignored.
                                        importing = item.imdbId
                                        scope.launch {
                                            // runCatching turns any failure of addTitle into a
                                            // result instead of an exception escaping the
                                            // coroutine.
                                            val result = runCatching { ServiceLocator.catalog.addTitle(item.imdbId) }
                                            // Cleared on both success and failure, so the card
                                            // leaves its busy state and another import can start.
                                            importing = null
                                            if (result.isSuccess) {
                                                // The title opens only after a successful import; a
                                                // failure just ends the busy state without a
                                                // message.
                                                onSelect(item.imdbId)
                                            }
                                        }
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}
