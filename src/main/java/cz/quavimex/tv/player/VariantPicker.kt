package cz.quavimex.tv.player

import cz.quavimex.tv.data.Source
import cz.quavimex.tv.data.formatSize
import java.util.Locale

/**
 * Choosing which of a title's sources to play.
 *
 * Rather than keeping only the top-ranked source, this keeps the whole set ordered: callers play the
 * best, and can fall through to the next candidate, or let the user choose a resolution / release
 * themselves.
 *
 * Sources are ordered by container risk and 3D, then language match, then the resolution cap, then
 * resolution, then score, then size. Nothing is filtered out here; a language mismatch only lowers a
 * source's place in the list.
 */
object VariantPicker {

    /** Highest first — the order resolutions are walked when ranking and when offering a choice. */
    val RESOLUTIONS = listOf("2160p", "1440p", "1080p", "720p", "576p", "480p")

    /** Audio preference meaning "keep the original track", which asks for no particular language. */
    const val ORIGINAL_AUDIO = "orig"

    data class Preference(
        val maxResolution: String? = null,
        val audioLanguage: String? = null,
        val subtitleLanguage: String? = null,
    )

    /** 0 when [source]'s audio matches the preference, 1 when only its subtitles do, 2 otherwise. */
    fun languageTier(source: Source, preference: Preference): Int {
        val audio = preference.audioLanguage
        // Only ORIGINAL_AUDIO skips the audio check and falls through to subtitles, because it
        // asks for no particular language. A null preference skips it too.
        if (audio != null && audio != ORIGINAL_AUDIO) {
            val want = source.attributes.audioLangs
            // A "multi" track counts as matching any requested language.
            if (want.any { it == audio || it == "multi" }) return 0
        }
        val subtitle = preference.subtitleLanguage
        if (subtitle != null) {
            val want = source.attributes.subLangs
            if (want.any { it == subtitle || it == "multi" }) return 1
        }
        return 2
    }

    /**
     * Unknown or unlisted resolutions rank after every listed one (index 6). Matching ignores
     * case, so "1080P" ranks like "1080p".
     */
    fun resolutionRank(resolution: String): Int =
        RESOLUTIONS.indexOf(resolution.lowercase()).takeIf { it >= 0 } ?: RESOLUTIONS.size

    /**
     * Whether [source] is within [maxResolution]. Sources above the cap are only ranked lower, not
     * removed.
     */
    fun withinCap(source: Source, maxResolution: String?): Boolean {
        if (maxResolution == null) return true
        val rank = resolutionRank(source.attributes.resolution)
        // Unknown resolutions are never pushed down by the cap, so they sort alongside sources
        // under the cap.
        if (rank == RESOLUTIONS.size) return true // unknown resolution: keep it
        // A lower index means a higher resolution, so a rank at or past the cap's index is at or
        // below the cap. With a "1080p" cap (index 2), "720p" (3) passes and "2160p" (0) does not.
        return rank >= resolutionRank(maxResolution)
    }

    /** Containers treated as risky to play, kept as a last resort rather than offered first. */
    val RISKY_CONTAINERS = setOf("wmv", "asf", "rmvb", "rm", "iso", "img", "vob")

    /**
     * 0 is a normal source, 1 is 3D, and 2 is a risky container. A risky container outranks 3D, so
     * a risky 3D source gets 2.
     */
    private fun tier(source: Source): Int {
        val container = source.attributes.container?.lowercase()
        if (container != null && container in RISKY_CONTAINERS) return 2
        return if (source.attributes.is3d) 1 else 0
    }

    /**
     * Every source in best-first order. The head of the list is the best pick; the rest are the
     * fallbacks and the variants.
     */
    fun rank(sources: List<Source>, preference: Preference = Preference()): List<Source> =
        // An audio-track or subtitle match ranks ABOVE resolution. Within a tier, the resolution cap
        // still prefers staying under it, then higher resolution, then score, then size.
        sources.sortedWith(
            compareBy(
                { tier(it) },
                { languageTier(it, preference) },
                { if (withinCap(it, preference.maxResolution)) 0 else 1 },
                { resolutionRank(it.attributes.resolution) },
                { -it.score },
                { -it.sizeBytes },
            ),
        )

    /**
     * Returns null only when [sources] is empty.
     */
    fun pickBest(sources: List<Source>, preference: Preference = Preference()): Source? =
        rank(sources, preference).firstOrNull()

    /**
     * Sources grouped by resolution, for the variant picker. Each group is in quality order, and the
     * groups themselves run best-first — a group is one row of the picker.
     */
    data class ResolutionGroup(val resolution: String, val sources: List<Source>)

    /**
     * Groups are keyed on the raw resolution string. groupBy keeps the ranked order inside each
     * group, and the stable sort keeps equal-rank groups in first-seen order.
     */
    fun groupByResolution(sources: List<Source>, preference: Preference = Preference()): List<ResolutionGroup> =
        rank(sources, preference)
            .groupBy { it.attributes.resolution }
            .map { (resolution, group) -> ResolutionGroup(resolution, group) }
            .sortedBy { resolutionRank(it.resolution) }

    /** The best-ranked candidate not yet tried. */
    fun nextUntried(sources: List<Source>, tried: Set<String>, preference: Preference = Preference()): Source? =
        rank(sources, preference).firstOrNull { it.ident !in tried }

    /**
     * Implied bitrate in Mb/s, estimated from size / runtime. Null when the runtime or size is not
     * positive.
     */
    fun bitrateMbps(sizeBytes: Long, runtimeMinutes: Int?): Double? {
        // Rejecting zero runtime here also avoids dividing by zero below.
        if (runtimeMinutes == null || runtimeMinutes <= 0 || sizeBytes <= 0) return null
        val bits = sizeBytes.toDouble() * Byte.SIZE_BITS
        val seconds = runtimeMinutes.toDouble() * 60
        // For example, 4,000,000,000 bytes over 120 minutes gives 32e9 bits / 7200 s, about 4.4
        // Mb/s.
        return bits / seconds / 1_000_000
    }

    /**
     * A one-line quality summary for a variant-picker row: resolution, HDR, size, and (when the
     * runtime is known) the implied bitrate flagged as an estimate.
     */
    fun qualityLabel(source: Source, runtimeMinutes: Int?): String = buildList {
        add(source.attributes.resolution)
        // A "none" HDR value is left out of the label. Any other value is shown upper-cased.
        if (source.attributes.hdr != "none") add(source.attributes.hdr.uppercase())
        add(formatSize(source.sizeBytes))
        val mbps = bitrateMbps(source.sizeBytes, runtimeMinutes)
        // Rounded to whole Mb/s, so a label reads like "1080p · HDR10 · 4.0 GB · ~4 Mb/s",
        // depending on what formatSize prints.
        if (mbps != null) add("~${"%.0f".format(mbps)} Mb/s")
    }.joinToString(" · ")

    /** Playback failures before this many seconds count as early, worth trying another source. */
    const val EARLY_FAILURE_SECONDS = 90.0

    /** Past this many automatic switches, stop and let the user decide. */
    const val MAX_AUTO_SWITCHES = 3

    /** Whether to switch to another source after a failure. */
    fun shouldTryAnother(playedSeconds: Double, attempts: Int): Boolean =
        playedSeconds < EARLY_FAILURE_SECONDS && attempts < MAX_AUTO_SWITCHES
}
