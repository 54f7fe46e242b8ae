/*
 * Builds Czech display labels for audio and subtitle tracks. A raw language tag is first
 * normalized to a lowercase two-letter code, then turned into a full language name. Channel count
 * and MIME type become short tags. audioLabel and textLabel combine these into one string:
 * language first, then technical details, then the track's own title, but only when it adds
 * something.
 */
package cz.quavimex.tv.player

/**
 * Lidsky čitelné popisky stop pro výběr audia a titulků. Platná slova mají
 * diakritiku, proto jsou plné znaky ve zdroji (soubor je UTF-8).
 */
object TrackLabels {

    /** Plné názvy jazyků podle ISO 639-1 kódu. */
    private val LANGUAGES = mapOf(
        "cs" to "Čeština", "sk" to "Slovenština", "en" to "Angličtina",
        "de" to "Němčina", "pl" to "Polština", "hu" to "Maďarština",
        "ru" to "Ruština", "uk" to "Ukrajinština", "fr" to "Francouzština",
        "es" to "Španělština", "it" to "Italština", "pt" to "Portugalština",
        "nl" to "Nizozemština", "sv" to "Švédština", "da" to "Dánština",
        "no" to "Norština", "fi" to "Finština", "tr" to "Turečtina",
        "ar" to "Arabština", "he" to "Hebrejština", "ja" to "Japonština",
        "ko" to "Korejština", "zh" to "Čínština", "hi" to "Hindština",
        "ro" to "Rumunština", "bg" to "Bulharština", "hr" to "Chorvatština",
        "sr" to "Srbština", "sl" to "Slovinština", "el" to "Řečtina",
        "th" to "Thajština", "vi" to "Vietnamština",
    )

    /** Trojpísmenné (ISO 639-2) kódy mapované na ISO 639-1. */
    private val THREE_LETTER = mapOf(
        "ces" to "cs", "cze" to "cs", "slk" to "sk", "slo" to "sk",
        "eng" to "en", "deu" to "de", "ger" to "de", "pol" to "pl",
        "hun" to "hu", "rus" to "ru", "ukr" to "uk", "fra" to "fr",
        "fre" to "fr", "spa" to "es", "ita" to "it", "por" to "pt",
        "nld" to "nl", "dut" to "nl", "swe" to "sv", "dan" to "da",
        "nor" to "no", "fin" to "fi", "tur" to "tr", "ara" to "ar",
        "heb" to "he", "jpn" to "ja", "kor" to "ko", "zho" to "zh",
        "chi" to "zh", "hin" to "hi", "ron" to "ro", "rum" to "ro",
        "bul" to "bg", "hrv" to "hr", "srp" to "sr", "slv" to "sl",
        "ell" to "el", "gre" to "el", "tha" to "th", "vie" to "vi",
    )

    /** Normalizuje jazykový tag na lowercase kód (ISO 639-1, pokud je znám). */
    fun normalizeLanguage(code: String?): String? {
        if (code == null) return null
        // Trimming, lowercasing and cutting at the first hyphen drops any region part, so "en-US"
        // becomes "en" and " CZE " becomes "cze".
        val base = code.trim().lowercase().substringBefore('-')
        // An empty tag and the ISO 639-2 special codes for undetermined, multiple and no
        // linguistic content all yield null, which languageName shows as "Neznámý jazyk".
        if (base.isEmpty() || base == "und" || base == "mul" || base == "zxx") {
            return null
        }
        // Three-letter codes absent from THREE_LETTER pass through unchanged, so "xyz" stays
        // "xyz".
        return THREE_LETTER[base] ?: base
    }

    /** Plný název jazyka; neznámé kódy jsou vráceny velkými písmeny. */
    fun languageName(code: String?): String {
        val base = normalizeLanguage(code) ?: return "Neznámý jazyk"
        // A code missing from LANGUAGES is shown uppercased, e.g. "xyz" becomes "XYZ".
        return LANGUAGES[base] ?: base.uppercase()
    }

    /** Popisek kanálů (např. „stereo“, „5.1“), nebo null při neznámém počtu. */
    fun channelLabel(channelCount: Int): String? = when {
        // Zero or negative counts give null, so audioLabel leaves the channel tag out. Counts
        // above two become count minus one plus ".1": 6 gives "5.1" and 8 gives "7.1".
        channelCount <= 0 -> null
        channelCount == 1 -> "mono"
        channelCount == 2 -> "stereo"
        else -> "%d.1".format(channelCount - 1)
    }

    /** Čitelný název formátu/kodeku podle MIME typu. */
    fun codecLabel(mimeType: String?): String? {
        if (mimeType == null) return null
        // Matching uses the lowercased type. Unknown types fall back to the uppercased text after
        // the last slash, e.g. "audio/x-foo" gives "X-FOO". A trailing slash leaves nothing, which
        // yields null.
        return when (mimeType.lowercase()) {
            "audio/ac3" -> "AC3"
            "audio/eac3" -> "EAC3"
            "audio/eac3-joc" -> "EAC3"
            "audio/true-hd" -> "TrueHD"
            "audio/mp4a-latm" -> "AAC"
            "audio/mpeg", "audio/mpeg-l2" -> "MP3"
            "audio/vnd.dts" -> "DTS"
            "audio/vnd.dts.hd", "audio/vnd.dts.hd;profile=lbr" -> "DTS-HD"
            "audio/opus" -> "Opus"
            "audio/vorbis" -> "Vorbis"
            "audio/flac" -> "FLAC"
            "audio/raw" -> "PCM"
            "text/vtt" -> "WebVTT"
            "application/x-subrip" -> "SRT"
            "text/x-ssa" -> "ASS"
            "application/pgs" -> "PGS"
            "application/vobsub" -> "VobSub"
            else -> mimeType
                .substringAfterLast('/')
                .uppercase()
                .takeIf { it.isNotEmpty() }
        }
    }

    /** `Čeština (5.1, AC3) — Director’s Cut` — zbytek jen když dává smysl. */
    fun audioLabel(
        language: String?,
        label: String?,
        channelCount: Int,
        mimeType: String?,
    ): String {
        val parts = listOfNotNull(channelLabel(channelCount), codecLabel(mimeType))
        val base = languageName(language)
        // A blank title, or one equal to the language name ignoring case (e.g. "čeština"), is
        // dropped so the name does not appear twice.
        val title = label?.trim()
            ?.takeIf { it.isNotEmpty() && !it.equals(base, ignoreCase = true) }
        val sb = StringBuilder(base)
        // Example: "cze", 6 channels, "audio/ac3" and title "Director's Cut" give "Čeština (5.1,
        // AC3) — Director's Cut".
        if (parts.isNotEmpty()) sb.append(" (").append(parts.joinToString(", ")).append(")")
        if (title != null) sb.append(" — ").append(title)
        return sb.toString()
    }

    /** `Čeština (vynucené) · SRT — SDH` — jazyk, vynucené, formát, volitelný titulek. */
    fun textLabel(
        language: String?,
        label: String?,
        forced: Boolean,
        mimeType: String?,
    ): String {
        val base = languageName(language)
        val title = label?.trim()
            ?.takeIf { it.isNotEmpty() && !it.equals(base, ignoreCase = true) }
        val sb = StringBuilder(base)
        // The forced mark, codec and title are appended in this fixed order. Example: "en",
        // forced, "application/x-subrip" and "SDH" give "Angličtina (vynucené) · SRT — SDH".
        if (forced) sb.append(" (vynucené)")
        codecLabel(mimeType)?.let { sb.append(" · ").append(it) }
        if (title != null) sb.append(" — ").append(title)
        return sb.toString()
    }
}
