package cz.quavimex.tv.player

/**
 * Výpočty pro posouvání ve filmu ovladačem.
 */
object Scrub {

    /** Prodleva před potvrzením posunu. */
    const val COMMIT_DELAY_MILLIS: Long = 700

    /**
     * Cílová pozice po posunu o [deltaSeconds], omezená na rozsah od 0
     * do 2 s před koncem (u kratších délek do konce).
     */
    fun target(currentMillis: Long, deltaSeconds: Long, durationMillis: Long): Long {
        // Example: 60 000 ms with a delta of -90 s gives -30 000 ms, which is clamped to 0.
        val shifted = currentMillis + deltaSeconds * 1_000
        // With a duration of 10 000 ms the upper limit is 8 000 ms; at 1 500 ms or less the limit
        // is the duration itself, and negative durations give 0.
        return shifted.coerceIn(0, maxOf(0, if (durationMillis > 2_000) durationMillis - 2_000 else durationMillis))
    }

    /**
     * Délka kroku v sekundách podle počtu po sobě jdoucích stisků.
     */
    fun stepSeconds(consecutivePresses: Int): Long = when {
        // Presses 1 to 2 step 10 s, presses 3 to 5 step 30 s, presses 6 to 10 step 60 s, and later
        // presses step 300 s.
        consecutivePresses <= 2 -> 10
        consecutivePresses <= 5 -> 30
        consecutivePresses <= 10 -> 60
        else -> 300
    }

    /** Zda nabídnout další položku: do konce zbývá nejvýš [thresholdSeconds] sekund. */
    fun shouldOfferNext(positionMillis: Long, durationMillis: Long, thresholdSeconds: Long = 45): Boolean {
        // An unknown or zero duration never offers the next item.
        if (durationMillis <= 0) return false
        val remaining = durationMillis - positionMillis
        // A position past the end makes the remaining time negative, so the next item is not
        // offered.
        return remaining in 0..(thresholdSeconds * 1_000)
    }
}
