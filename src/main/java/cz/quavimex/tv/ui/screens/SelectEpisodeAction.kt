/*
 * Click action that selects one episode within the season currently selected in the detail state,
 * passing true as the final argument.
 */
package cz.quavimex.tv.ui.screens

import androidx.compose.runtime.State

import cz.quavimex.tv.data.Episode

internal class SelectEpisodeAction(
    private val viewModel: DetailViewModel,
    private val imdbId: String,
    private val episode: Episode,
    private val state: State<DetailViewModel.State>,
) : () -> Unit {
  override fun invoke() {
    // The season is read when the click happens, not when the action is built, so it follows the
    // current selection.
    viewModel.selectEpisode(
        imdbId,
        state.value.selectedSeason,
        episode.episodeNumber,
        true,
    )
  }
}
