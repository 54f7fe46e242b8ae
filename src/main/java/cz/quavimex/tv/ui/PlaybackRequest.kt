package cz.quavimex.tv.ui

/** Everything the player needs. */
data class PlaybackRequest(
    val imdbId: String,
    val title: String,
    val ident: String,
    val filename: String,
    val season: Int?,
    val episode: Int?,
    val startPositionSeconds: Double,
    val episodeName: String? = null,
    val runtimeMinutes: Int? = null,
)
