package cz.quavimex.tv.playback

/**
 * Remembers where playback left off, keyed by [resumeKey].
 */
interface ResumeStore {
    /**
     * Returns null when nothing is remembered for the key.
     */
    fun read(key: String): ResumePoint?

    /**
     * Records [point] under [key]. A finished position clears the entry
     * instead, so a watched film never offers to resume at the end.
     */
    fun save(key: String, point: ResumePoint)

    /** Forgets every point of [imdbId]: the film, or each episode of the series. */
    fun forget(imdbId: String)

    /** Forgets everything, e.g. on sign-out or account switch. */
    fun clear()
}
