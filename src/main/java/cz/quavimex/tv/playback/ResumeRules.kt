package cz.quavimex.tv.playback

/**
 * Missing season or episode becomes 0, so a film keys as "tt1:0:0"; an explicit season 0 gives the
 * same key.
 */
fun resumeKey(imdbId: String, season: Int?, episode: Int?): String = "$imdbId:${season ?: 0}:${episode ?: 0}"

/** Anything under this is indistinguishable from an accidental start. */
private const val MIN_REMEMBERED_SECONDS = 1.0

fun isWorthRemembering(positionSeconds: Double): Boolean {
    // NaN passes the < comparison, so the isFinite check is what rejects it.
    if (positionSeconds < MIN_REMEMBERED_SECONDS || !positionSeconds.isFinite()) return false
    return true
}

/**
 * How far through you have to be before a position stops counting as a place
 * to resume from.
 */
private const val FINISHED_RATIO = 0.9

fun pickResume(serverSeconds: Double?, local: ResumePoint?): Double? {
    // A usable local position wins over the server's.
    local?.positionSeconds
        ?.takeIf { isWorthRemembering(it) }
        ?.let { return it }

    serverSeconds?.takeIf { isWorthRemembering(it) }?.let { return it }

    return null
}

fun isFinished(positionSeconds: Double, durationSeconds: Double): Boolean {
    // The heuristic only means something once the player knows the duration;
    // without it, never clear.
    if (durationSeconds <= 0) return false
    // For a 5400 s film, 4860 s or later counts as finished.
    return positionSeconds / durationSeconds >= FINISHED_RATIO
}
