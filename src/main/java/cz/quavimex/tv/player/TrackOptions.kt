package cz.quavimex.tv.player

import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks

/**
 * Podporované stopy daného typu (audio/text) z aktuální mapy stop,
 * včetně informace, která je vybraná. Řazení odpovídá pořadí skupin
 * v playeru.
 */
fun trackChoices(tracks: Tracks, trackType: Int): List<TrackChoice> {
    val out = mutableListOf<TrackChoice>()
    for (group in tracks.groups) {
        // Every non-audio type requested here is labelled as text, so callers should pass only
        // audio or text.
        if (group.type != trackType) continue
        for (i in 0 until group.length) {
            // Unsupported tracks are skipped, so a position in the result does not match the track
            // index inside its group.
            if (!group.isTrackSupported(i)) continue
            val format = group.getTrackFormat(i)
            val label = when (trackType) {
                C.TRACK_TYPE_AUDIO -> TrackLabels.audioLabel(
                    language = format.language,
                    label = format.label,
                    channelCount = format.channelCount,
                    mimeType = format.sampleMimeType,
                )
                else -> TrackLabels.textLabel(
                    language = format.language,
                    label = format.label,
                    forced = (format.selectionFlags and C.SELECTION_FLAG_FORCED) != 0,
                    mimeType = format.sampleMimeType,
                )
            }
            // The id pairs the group id with the in-group index, so it identifies one track
            // only while the group list stays the same. The override targets that single track.
            out += TrackChoice(
                id = "${group.mediaTrackGroup.id}:$i",
                label = label,
                language = TrackLabels.normalizeLanguage(format.language),
                selected = group.isTrackSelected(i),
                override = TrackSelectionOverride(group.mediaTrackGroup, i),
            )
        }
    }
    return out
}
