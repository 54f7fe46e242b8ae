/*
 * Keeps resume points in a concurrent map for the process lifetime, filtering writes through the
 * ResumeRules checks.
 */
package cz.quavimex.tv.playback

import java.util.concurrent.ConcurrentHashMap

/** A [ResumeStore] that forgets everything when the process dies. */
class InMemoryResumeStore : ResumeStore {
    private val entries = ConcurrentHashMap<String, ResumePoint>()

    override fun read(key: String): ResumePoint? = entries[key]

    override fun save(key: String, point: ResumePoint) {
        // A sub-second position returns here, so it neither saves nor clears an existing entry.
        if (!isWorthRemembering(point.positionSeconds)) return
        if (isFinished(point.positionSeconds, point.durationSeconds)) {
            entries.remove(key)
        } else {
            entries[key] = point
        }
    }

    override fun forget(imdbId: String) {
        // Keys come from resumeKey, and the trailing colon stops "tt1" from matching "tt12:…".
        entries.keys.removeIf { it.startsWith("$imdbId:") }
    }

    override fun clear() = entries.clear()
}
