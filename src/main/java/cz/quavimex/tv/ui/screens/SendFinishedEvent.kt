/*
 * Reports the end of playback. It builds a snapshot from the session, request, player and current
 * ident, then sends it to the heartbeat as a "finished" event.
 */
package cz.quavimex.tv.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import cz.quavimex.tv.playback.HeartbeatSender
import cz.quavimex.tv.ui.PlaybackRequest

suspend fun sendFinishedEvent(
    heartbeat: HeartbeatSender,
    sessionId: String,
    request: PlaybackRequest,
    player: ExoPlayer,
    currentIdent: MutableState<String?>,
) {
    val snapshot = snapshot(sessionId, request, player, currentIdent)
    heartbeat.event(snapshot, "finished")
}
