package cz.quavimex.tv.data

import java.util.Locale

/** 75.0 → "1:15", 3725.0 → "1:02:05"; negative or non-finite values show as "0:00". */
fun formatDuration(seconds: Double): String {
    val total = if (seconds.isFinite() && seconds > 0) seconds.toLong() else 0L
    val h = total / 3600
    val m = total % 3600 / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/** Bytes in the largest unit that keeps the number at 1 or more, e.g. "4.0 GB". */
fun formatSize(bytes: Long): String {
    val units = listOf("B", "kB", "MB", "GB", "TB")
    var value = bytes.toDouble()
    var unit = 0
    while (value >= 1000 && unit < units.lastIndex) {
        value /= 1000
        unit++
    }
    return if (unit == 0) "$bytes B" else String.format(Locale.US, "%.1f %s", value, units[unit])
}

/** One line about a variant: codecs, audio and subtitle languages, release group. */
fun describe(source: Source): String = with(source.attributes) {
    buildList {
        add(videoCodec)
        add(listOfNotNull(audioCodec, audioChannels).joinToString(" "))
        if (audioLangs.isNotEmpty()) add("audio " + audioLangs.joinToString(", ") { it.uppercase() })
        if (subLangs.isNotEmpty()) add("titulky " + subLangs.joinToString(", ") { it.uppercase() })
        releaseGroup?.let { add(it) }
    }.filter { it.isNotBlank() }.joinToString(" · ")
}
