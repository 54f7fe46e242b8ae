package cz.quavimex.tv.playback

import android.util.Log

import cz.quavimex.tv.data.Heartbeat
import cz.quavimex.tv.data.HeartbeatSink
import cz.quavimex.tv.data.KinoError

import kotlin.collections.ArrayDeque

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Posílá heartbeaty přes [api] každých [intervalMillis]
 * (default 15 s). Drží frontu nedoručených heartbeatů (max [maxBufferSize]);
 * při [flush] je pošle všechny najednou.
 *
 * Snapshotová funkce vrací aktuální stav přehrávače (pozice a délka v sekundách)
 * nebo null, pokud se nemá nic posílat. Odpověď serveru s `stop=true`
 * vede na volání `onStopRequested`.
 */
class HeartbeatSender(
    private val api: HeartbeatSink,
    private val scope: CoroutineScope,
    private val intervalMillis: Long = 15_000L,
    private val maxBufferSize: Int = 200,
    private val onStopRequested: (reason: String) -> Unit = {},
    private val nowIso: () -> String = { Iso8601.now() },
) {
    private val mutex = Mutex()
    private val buffer = ArrayDeque<Heartbeat>()
    private var seq: Int = 0
    private var loop: Job? = null

    data class Snapshot(
        val sessionId: String,
        val imdbId: String,
        val season: Int?,
        val episode: Int?,
        val ident: String?,
        val positionSeconds: Double,
        val durationSeconds: Double,
        val state: String,
    )

    val bufferedCount: Int get() = buffer.size

    /** Spustí periodický tick. Idempotentní — opakovaný start je no-op. */
    fun start(snapshot: () -> Snapshot?) {
        if (loop != null) return
        loop = scope.launch {
            while (isActive) {
                delay(intervalMillis)
                // A null snapshot skips only this round; the loop keeps running. Because delay
                // comes first, the first tick fires one interval after start.
                val s = snapshot() ?: continue
                tick(s)
            }
        }
    }

    /** Zastaví loop a pošle poslední heartbeat spolu se zbytkem bufferu. */
    suspend fun stop(finalSnapshot: Snapshot?, event: String? = "stop") {
        loop?.cancel()
        // Clearing the job lets start launch a new loop later.
        loop = null
        // With no final snapshot the loop still stops, but the buffer stays unsent until a later
        // flush.
        finalSnapshot ?: return
        enqueue(finalSnapshot, event)
        flush()
    }

    /** Tick z periodického loopu — bez event. */
    suspend fun tick(snapshot: Snapshot) {
        enqueue(snapshot, event = null)
        flush()
    }

    /** Vyvolá event-zabalený heartbeat (pause/seek/start/complete/error). */
    suspend fun event(snapshot: Snapshot, event: String) {
        enqueue(snapshot, event)
        flush()
    }

    private suspend fun enqueue(snapshot: Snapshot, event: String?) {
        mutex.withLock {
            val hb = Heartbeat(
                sessionId = snapshot.sessionId,
                clientSeq = seq++,
                imdbId = snapshot.imdbId,
                season = snapshot.season,
                episode = snapshot.episode,
                ident = snapshot.ident,
                positionSeconds = snapshot.positionSeconds,
                durationSeconds = snapshot.durationSeconds,
                state = snapshot.state,
                clientTime = nowIso(),
                event = event,
            )
            buffer.addLast(hb)
            // On overflow the oldest entries go first. With the defaults, 200 entries at 15 s
            // cover about 50 minutes of ticks.
            while (buffer.size > maxBufferSize) buffer.removeFirst()
        }
    }

    /**
     * Pošle všechny buffered heartbeaty. Při úspěchu je z bufferu odebere.
     * Při chybě je tam nechá pro příští flush.
     */
    suspend fun flush(): Boolean {
        // The copy is taken under the lock so the network call runs without holding the mutex. An
        // empty buffer returns true without calling the api.
        val toSend = mutex.withLock { buffer.toList() }.ifEmpty { return true }
        return try {
            val response = api.heartbeat(toSend)
            // Úspěch ⇒ vyhoď odeslané heartbeaty
            mutex.withLock {
                // Only the sent heartbeats go: those enqueued while the request was in flight stay,
                // even when an overflow or another flush has removed some of the sent ones already.
                buffer.removeAll(toSend.toSet())
            }
            if (response.stop) {
                onStopRequested(response.stopReason ?: "Server ukončil přehrávání")
            }
            true
        } catch (e: KinoError) {
            Log.w(TAG, "Heartbeat se nepodařilo odeslat (${buffer.size} v bufferu): ${e.message}")
            false
        }
    }

    private companion object {
        const val TAG = "HeartbeatSender"
    }
}
