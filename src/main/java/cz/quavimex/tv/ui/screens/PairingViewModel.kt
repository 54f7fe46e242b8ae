/*
 * Runs a device pairing flow: it asks the API for a user code, shows it as Waiting, then polls on
 * a timer until the code is confirmed, expires or a failure ends the loop. Every result reaches
 * the UI through the single state flow. The init block starts the loop, and begin() can be called
 * again to restart it.
 */
package cz.quavimex.tv.ui.screens

import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cz.quavimex.tv.data.KinoApi
import cz.quavimex.tv.data.KinoError
import cz.quavimex.tv.di.ServiceLocator
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Device-flow pairing loop. */
class PairingViewModel(private val api: KinoApi = ServiceLocator.api) : ViewModel() {

    sealed interface State {
        data object Loading : State
        data class Waiting(val userCode: String, val verificationUri: String, val secondsLeft: Int) : State
        data object Paired : State
        data class Failed(val message: String) : State
    }

    private val _state = MutableStateFlow<State>(State.Loading)
    val state: StateFlow<State> = _state.asStateFlow()

    init { begin() }

    fun begin() {
        _state.value = State.Loading
        viewModelScope.launch {
            try {
                val start = api.startPairing(Build.MODEL)
                var remaining = start.expiresIn
                // The poll interval has a floor of 2 seconds, so a server value of 1 becomes 2.
                var interval = start.interval.coerceAtLeast(2)
                _state.value = State.Waiting(start.userCode, start.verificationUri, remaining)

                while (remaining > 0) {
                    delay(interval * 1000L)
                    // With expiresIn 600 and interval 5, the loop polls at most 120 times.
                    remaining -= interval
                    try {
                        api.pollPairing(start.deviceCode)
                        ServiceLocator.refreshActiveAccount()
                        _state.value = State.Paired
                        // Returning here skips the restart below.
                        return@launch
                    } catch (e: KinoError.AuthorizationPending) {
                        interval = e.intervalSeconds.coerceAtLeast(2)
                        _state.value = State.Waiting(start.userCode, start.verificationUri, remaining)
                    } catch (e: KinoError.RateLimited) {
                        // The Waiting state is left unchanged here, so secondsLeft is not
                        // refreshed.
                        interval = (e.retryAfterSeconds ?: interval).coerceAtLeast(2)
                    }
                }
                // This launches a new coroutine with a fresh code, and the current one then ends.
                begin() // code expired -> fresh code
            } catch (e: KinoError) {
                // Any other KinoError, from either the start call or a poll, stops pairing with a
                // message.
                _state.value = State.Failed(e.message ?: "Párování se nepovedlo")
            }
        }
    }
}
