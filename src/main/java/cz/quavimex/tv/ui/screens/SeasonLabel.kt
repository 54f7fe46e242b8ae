/*
 * Renders a season as row text showing its name and episode count, in bold when it is the season
 * selected in the detail state.
 */
package cz.quavimex.tv.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.tv.material3.Text

import cz.quavimex.tv.data.SeasonSummary

internal class SeasonLabel(
    private val season: SeasonSummary,
    private val state: State<DetailViewModel.State>,
) {
  @Composable
  fun RowScope.Content() {
    // A season with no name falls back to "Řada" plus its number: season 2 with 8 episodes reads
    // Řada 2 (8).
    val label = "${season.name ?: "Řada ${season.seasonNumber}"} (${season.episodeCount})"
    Text(
        label,
        fontWeight =
            if (season.seasonNumber == state.value.selectedSeason) {
              FontWeight.Bold
            } else {
              FontWeight.Normal
            },
    )
  }
}
