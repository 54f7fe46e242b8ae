/*
 * Tears down the player when the Compose effect leaves. It captures a heartbeat snapshot, detaches
 * the listener, releases the player, clears the built links, saves the resume position and then
 * stops the heartbeat in the background. The snapshot has to come first, because the position and
 * the heartbeat both use it after the player is gone.
 */
package cz.quavimex.tv.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import cz.quavimex.tv.playback.HeartbeatSender
import cz.quavimex.tv.player.KinoPlayerFactory
import cz.quavimex.tv.ui.PlaybackRequest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PlayerDisposable(
    private val player: ExoPlayer,
    private val listener: PlaybackListener,
    private val built: KinoPlayerFactory.Built,
    private val scope: CoroutineScope,
    private val sessionId: String,
    private val request: PlaybackRequest,
    private val currentIdent: MutableState<String?>,
    private val heartbeat: HeartbeatSender,
) : DisposableEffectResult {
    override fun dispose() {
        // Stav se přečte dřív, než se přehrávač uvolní.
        val snapshot = snapshot(sessionId, request, player, currentIdent)
        // The listener is detached before release() so that its state fields and heartbeat events
        // stop following this player.
        player.removeListener(listener)
        player.release()
        built.links.clear()
        // Pozice se uloží pro pozdější pokračování.
        rememberPosition(request, snapshot.positionSeconds, snapshot.durationSeconds)
        // Konec přehrávání se nahlásí na pozadí.
        scope.launch { stopHeartbeat(heartbeat, snapshot) }
    }
}
