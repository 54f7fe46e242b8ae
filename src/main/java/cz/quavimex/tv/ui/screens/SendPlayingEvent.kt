/*
 * Turns a play-state change into a heartbeat event. The snapshot is read at call time, and
 * isPlaying picks "start" when true and "pause" when false.
 */
package cz.quavimex.tv.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import cz.quavimex.tv.playback.HeartbeatSender
import cz.quavimex.tv.ui.PlaybackRequest

// Hlásí začátek nebo pauzu přehrávání.
suspend fun sendPlayingEvent(
    heartbeat: HeartbeatSender,
    isPlaying: Boolean,
    sessionId: String,
    request: PlaybackRequest,
    player: ExoPlayer,
    currentIdent: MutableState<String?>,
) {
    val snapshot = snapshot(sessionId, request, player, currentIdent)
    heartbeat.event(snapshot, if (isPlaying) "start" else "pause")
}
