/*
 * Suspending wrapper that hands an already captured snapshot to the heartbeat's stop call.
 */
package cz.quavimex.tv.ui.screens

import cz.quavimex.tv.playback.HeartbeatSender

suspend fun stopHeartbeat(heartbeat: HeartbeatSender, snapshot: HeartbeatSender.Snapshot) {
    heartbeat.stop(snapshot)
}
