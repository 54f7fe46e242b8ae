package cz.quavimex.tv.player

import cz.quavimex.tv.data.StreamLinkSource
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Caches stream links per ident and exchanges them when they expire.
 *
 * - [link] returns a cached link if it is still outside the expiry safety margin;
 *   otherwise it fetches a new one under a mutex, so concurrent callers are serialised.
 * - [invalidate]/[invalidateByUrl] drop a cached link so the next [link] call fetches it again.
 */
class StreamLinkProvider(
    private val api: StreamLinkSource,
    private val sessionId: String,
    private val safetyMarginMillis: Long = 60_000L,
    private val now: () -> Long = System::currentTimeMillis,
) {

    data class CachedLink(val url: String, val expiresAtMillis: Long, val sizeBytes: Long?)

    private val mutex = Mutex()
    private var cache = mutableMapOf<String, CachedLink>()

    // Idents whose link was invalidated; their next fetch is requested as a renewal.
    private val renewalPending = mutableSetOf<String>()

    // Number of renewal requests made (diagnostics only).
    private var renewalCount = 0
    val renewals: Int get() = renewalCount

    /** Returns a non-expired link for [ident], exchanging/renewing if necessary. */
    suspend fun link(ident: String, forceRefresh: Boolean = false): CachedLink = mutex.withLock {
        val cached = cache[ident]
        // A link counts as fresh only while more than the safety margin remains; with the default
        // 60 s, a link expiring at 10:00:00 is refetched from 09:59:00 on.
        if (!forceRefresh && cached != null && cached.expiresAtMillis - safetyMarginMillis > now()) {
            return@withLock cached
        }
        // A renewal whenever a link existed before, was invalidated, or a refresh is forced.
        val renew = cached != null || forceRefresh || ident in renewalPending
        if (renew) renewalCount++
        val resp = api.streamLink(ident, sessionId, renewal = renew)
        CachedLink(
            url = resp.url,
            expiresAtMillis = parseIsoMillis(resp.expiresAt) ?: (now() + DEFAULT_TTL_MILLIS),
            sizeBytes = resp.sizeBytes,
        ).also {
            cache[ident] = it
            // Cleared only after a successful fetch, so a failed fetch keeps the next attempt a
            // renewal.
            renewalPending.remove(ident)
        }
    }

    /** Drop the cached link for [ident] so the next [link] call re-exchanges it. */
    fun invalidate(ident: String) { cache.remove(ident); renewalPending.add(ident) }

    /**
     * Drop the cached link whose URL equals [url], or failing that, whose URL without its
     * query is a prefix of [url]. Returns the invalidated ident, or null if none matched.
     */
    fun invalidateByUrl(url: String): String? {
        val match = cache.entries.firstOrNull { it.value.url == url }
            ?: cache.entries.firstOrNull { url.startsWith(it.value.url.substringBefore('?')) }
        match?.let { invalidate(it.key) }
        return match?.key
    }

    /** Drop all cached links. */
    fun clear() { cache.clear(); renewalPending.clear() }

    companion object {
        /** Fallback TTL when the response carries no parseable expiry. */
        const val DEFAULT_TTL_MILLIS = 4 * 60 * 60 * 1000L

        /**
         * Parses an ISO-8601 instant — `yyyy-MM-ddTHH:mm:ssZ`, with optional fractional seconds
         * or numeric offset — to epoch millis. Returns null if the string isn't recognisable.
         */
        fun parseIsoMillis(value: String): Long? {
            val m = ISO_REGEX.matchEntire(value.trim()) ?: return null
            val (y, mo, d, h, mi, s, frac, zone) = m.destructured
            val days = daysFromCivil(y.toInt(), mo.toInt(), d.toInt())
            // Fraction is taken to millisecond precision: ".5" pads to "5000", takes "500" = 500
            // ms; ".123456" takes "123". With no fraction the empty group pads to "0000" and
            // yields 0.
            val wallMillis = days * 86_400_000L + h.toLong() * 3_600_000L + mi.toLong() * 60_000L +
                s.toLong() * 1_000L + (frac.padEnd(4, '0').take(3).toLongOrNull() ?: 0L)
            var offsetMillis = 0L
            if (zone.isNotEmpty() && zone != "Z" && zone != "z") {
                val sign = if (zone[0] == '-') -1 else 1
                // Offset has the fixed shape ±HH:MM, so the digits are always at 1..2 and 4..5.
                val hh = zone.substring(1, 3).toLong()
                val mm = zone.substring(4, 6).toLong()
                offsetMillis = (hh * 3_600_000L + mm * 60_000L) * sign
            }
            // A positive offset means local time is ahead of UTC, so it is subtracted: 12:00+02:00
            // gives 10:00Z.
            return wallMillis - offsetMillis
        }

        private val ISO_REGEX =
            Regex("""(\d{4})-(\d{2})-(\d{2})[Tt ](\d{2}):(\d{2}):(\d{2})(?:\.(\d{1,9}))?([Zz]|[+-]\d{2}:\d{2})?""")

        // days_from_civil algorithm — days since 1970-01-01 (proleptic Gregorian).
        private fun daysFromCivil(y: Int, m: Int, d: Int): Long {
            // Shifts the year to start in March so the leap day falls last; for example 2024-02-29
            // becomes day 365 of year 2023.
            val y2 = if (m <= 2) y - 1 else y
            // Floor division for negative years; plain division would round toward zero.
            val era = (if (y2 >= 0) y2 else y2 - 399) / 400
            val yoe = y2 - era * 400
            val doy = (153 * (m + (if (m > 2) -3 else 9)) + 2) / 5 + d - 1
            val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
            // 146097 is the number of days in a 400-year cycle; 719468 moves the epoch from
            // 0000-03-01 to 1970-01-01.
            return era.toLong() * 146097L + doe - 719468L
        }
    }
}
