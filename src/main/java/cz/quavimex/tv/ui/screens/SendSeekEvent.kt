/*
 * Builds a snapshot of the current session and player position at call time. It then sends that
 * snapshot to the heartbeat under the "seek" event name.
 */
package cz.quavimex.tv.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import cz.quavimex.tv.playback.HeartbeatSender
import cz.quavimex.tv.ui.PlaybackRequest

// Hlásí skok v čase.
suspend fun sendSeekEvent(
    heartbeat: HeartbeatSender,
    sessionId: String,
    request: PlaybackRequest,
    player: ExoPlayer,
    currentIdent: MutableState<String?>,
) {
    val snapshot = snapshot(sessionId, request, player, currentIdent)
    heartbeat.event(snapshot, "seek")
}
