/*
 * Mirrors ExoPlayer callbacks into Compose MutableState fields and reports playback transitions to
 * the heartbeat sender. Each state change rewrites the buffering, renewing and ended flags
 * together. Reaching STATE_ENDED and every play/pause change launch a coroutine in the given scope
 * that snapshots the player and sends an event. Player errors either become text in fatalError or
 * lead to preparing the player again. The listener has to be registered on the same player it
 * receives, because the snapshots read from that player.
 */
package cz.quavimex.tv.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

import cz.quavimex.tv.playback.HeartbeatSender
import cz.quavimex.tv.player.KinoPlayerFactory
import cz.quavimex.tv.ui.PlaybackRequest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Obsluha událostí přehrávače: načítání, přehrávání, stopy, chyby a konec souboru.
class PlaybackListener(
    val scope: CoroutineScope,
    val buffering: MutableState<Boolean>,
    val renewals: MutableState<Int>,
    val renewing: MutableState<Boolean>,
    val ended: MutableState<Boolean>,
    val heartbeat: HeartbeatSender,
    val sessionId: String,
    val request: PlaybackRequest,
    val player: ExoPlayer,
    val currentIdent: MutableState<String?>,
    val playing: MutableState<Boolean>,
    val switchNote: MutableState<String?>,
    val tracks: MutableState<Tracks?>,
    val fatalError: MutableState<String?>,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        // All three flags are recomputed from the new state on every callback, so leaving
        // buffering or ended clears them without extra code.
        buffering.value = state == Player.STATE_BUFFERING
        // Obnova se ukazuje jen při načítání po nějakém obnovení.
        renewing.value = state == Player.STATE_BUFFERING && renewals.value > 0
        ended.value = state == Player.STATE_ENDED
        if (state == Player.STATE_ENDED) {
            // The snapshot is read inside the launched coroutine, so it reflects the player at the
            // moment the coroutine runs, not at the callback.
            scope.launch {
                sendFinishedEvent(heartbeat, sessionId, request, player, currentIdent)
            }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing.value = isPlaying
        // Jakmile se znovu hraje, hláška o přepnutí už neplatí.
        if (isPlaying) switchNote.value = null
        scope.launch {
            sendPlayingEvent(heartbeat, isPlaying, sessionId, request, player, currentIdent)
        }
    }

    override fun onTracksChanged(value: Tracks) {
        tracks.value = value
    }

    override fun onPlayerError(error: PlaybackException) {
        if (KinoPlayerFactory.isFatal(error)) {
            // Neopravitelná chyba se ukáže uživateli.
            fatalError.value = "${error.errorCodeName}: ${error.message ?: "chyba přehrávání"}"
        } else {
            // prepare() asks the player to load the current media again after a non-fatal error,
            // and fatalError is left unchanged.
            player.prepare()
        }
    }
}
