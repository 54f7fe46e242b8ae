package cz.quavimex.tv.ui.screens

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.media3.exoplayer.ExoPlayer

// Klávesy při přehrávání: šipky vlevo/vpravo posouvají v čase a střed pauzuje.
class PlayerKeyHandler(
    val interactions: MutableState<Int>,
    val player: ExoPlayer,
    val panel: MutableState<Panel>,
    val showControls: MutableState<Boolean>,
    val scrubPresses: MutableState<Int>,
    val scrubTarget: MutableState<Double?>,
    val position: MutableState<Double>,
    val duration: MutableState<Double>,
) : (KeyEvent) -> Boolean {
    /**
     * Consumes a key (returns true) only when it acts on it; false lets Compose pass the key on to
     * focused controls or the system.
     */
    override fun invoke(e: KeyEvent): Boolean {
        val key = e.nativeKeyEvent
        // Only ACTION_DOWN is handled, so a press acts once and its ACTION_UP is left unconsumed.
        if (key.action != NativeKeyEvent.ACTION_DOWN) return false
        val code = key.keyCode
        // Zpět a Esc se tady neobsluhují.
        if (code == NativeKeyEvent.KEYCODE_BACK || code == NativeKeyEvent.KEYCODE_ESCAPE) return false
        // Každá klávesa se počítá jako činnost uživatele.
        interactions.value++
        if (code == NativeKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
            code == NativeKeyEvent.KEYCODE_MEDIA_PLAY ||
            code == NativeKeyEvent.KEYCODE_MEDIA_PAUSE
        ) {
            // Media play, play-pause and pause keys all toggle, and work even while a panel or the
            // controls are open.
            player.togglePlay()
            return true
        }
        // V otevřeném panelu klávesy obsluhuje fokus.
        if (panel.value != Panel.None) return false
        // Viditelné ovládání si klávesy obslouží samo.
        if (showControls.value) return false
        // Skryté ovládání se ukáže a klávesa se rovnou provede.
        showControls.value = true
        // The first press on hidden controls both shows them and acts, so one left press already
        // scrubs back; unlisted keys only reveal the controls.
        when (code) {
            NativeKeyEvent.KEYCODE_DPAD_LEFT -> scrub(scrubPresses, scrubTarget, position, duration, -1)
            NativeKeyEvent.KEYCODE_DPAD_RIGHT -> scrub(scrubPresses, scrubTarget, position, duration, +1)
            NativeKeyEvent.KEYCODE_MEDIA_REWIND ->
                scrub(scrubPresses, scrubTarget, position, duration, -1)
            NativeKeyEvent.KEYCODE_MEDIA_FAST_FORWARD ->
                scrub(scrubPresses, scrubTarget, position, duration, +1)
            NativeKeyEvent.KEYCODE_DPAD_CENTER, NativeKeyEvent.KEYCODE_ENTER ->
                player.togglePlay()
        }
        // Returns true even for unlisted keys, so the key that revealed the controls is not passed
        // on as well.
        return true
    }
}
