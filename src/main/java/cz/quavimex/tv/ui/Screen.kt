/*
 * Lists every screen the app can show as a sealed set, so a `when` over Screen must cover each
 * case; value equality lets NavState.push skip a screen equal to the current one.
 */
package cz.quavimex.tv.ui

/** Which screen the app shows. */
sealed interface Screen {
    data class Pairing(val adding: Boolean = false) : Screen
    data object Home : Screen
    data object Search : Screen
    data class Genre(val slug: String, val label: String) : Screen
    data class Chart(val key: String, val label: String) : Screen
    data object Accounts : Screen
    /**
     * Season and episode default to null, so Detail values for one imdbId are equal only when both
     * fields also match.
     */
    data class Detail(val imdbId: String, val season: Int? = null, val episode: Int? = null) : Screen
    data class Person(val personId: String, val name: String) : Screen
    /** Player showing the given request. */
    data class Playing(val request: PlaybackRequest) : Screen
}
