package cz.quavimex.tv.player

import androidx.media3.common.TrackSelectionOverride

/** One selectable audio or subtitle track. */
data class TrackChoice(
    val id: String,
    val label: String,
    val language: String?,
    val selected: Boolean,
    /** Override applied when this choice is picked; may be null. */
    val override: TrackSelectionOverride?,
)
