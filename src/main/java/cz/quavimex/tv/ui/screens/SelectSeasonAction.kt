/*
 * Click action that asks the detail view model to select its fixed season for the given imdbId.
 */
package cz.quavimex.tv.ui.screens

import cz.quavimex.tv.data.SeasonSummary

internal class SelectSeasonAction(
    private val viewModel: DetailViewModel,
    private val imdbId: String,
    private val season: SeasonSummary,
) : () -> Unit {
  override fun invoke() {
    viewModel.selectSeason(imdbId, season.seasonNumber)
  }
}
