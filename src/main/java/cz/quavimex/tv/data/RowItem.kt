package cz.quavimex.tv.data

/** A title in a catalogue row, with its progress where the row has one. */
data class RowItem(
    val title: TitleSummary,
    val progressPercent: Double? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val positionSeconds: Double? = null,
)
