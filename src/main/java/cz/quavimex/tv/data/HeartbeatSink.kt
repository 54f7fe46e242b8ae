/*
 * Suspending contract that sends heartbeats and returns the server's HeartbeatResponse.
 */
package cz.quavimex.tv.data

interface HeartbeatSink {
    /**
     * Failures surface as these KinoError subclasses, which Java callers see as checked
     * exceptions.
     */
    @Throws(KinoError.Network::class, KinoError.Unauthorized::class, KinoError.Unexpected::class)
    suspend fun heartbeat(beats: List<Heartbeat>): HeartbeatResponse
}
