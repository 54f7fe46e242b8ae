/*
 * Formats epoch milliseconds as a UTC timestamp with millisecond precision; for example, 0 gives
 * 1970-01-01T00:00:00.000Z. now splits the instant into whole days and seconds of the day, and
 * civilFromDays turns the day count into a year, month and day.
 */
package cz.quavimex.tv.playback

/**
 * ISO-8601 UTC timestamps without `java.time`.
 */
object Iso8601 {
    fun now(millis: Long = System.currentTimeMillis()): String {
        // Floor division, so a time before 1970 borrows a second: -500 ms is 23:59:59.500.
        val totalSeconds = Math.floorDiv(millis, 1000L)
        val ms = Math.floorMod(millis, 1000L).toInt()

        // Kotlin's / and % truncate toward zero, so a negative total needs this borrow. For
        // example, -1 s gives days 0 and -1, which becomes days -1 and 86399, that is
        // 1969-12-31T23:59:59.
        var days = totalSeconds / 86_400
        var secondsOfDay = (totalSeconds % 86_400).toInt()
        if (secondsOfDay < 0) {
            secondsOfDay += 86_400
            days -= 1
        }

        val (year, month, day) = civilFromDays(days)
        val hour = secondsOfDay / 3_600
        val minute = (secondsOfDay % 3_600) / 60
        val second = secondsOfDay % 60

        return "%04d-%02d-%02dT%02d:%02d:%02d.%03dZ".format(
            year,
            month,
            day,
            hour,
            minute,
            second,
            ms,
        )
    }

    /**
     * The `civil_from_days` algorithm: maps a count of days since 1970-01-01
     * to a proleptic Gregorian date.
     */
    private fun civilFromDays(daysSinceEpoch: Long): Triple<Int, Int, Int> {
        // Shifts the epoch to 0000-03-01 so each leap day falls at the end of its year. An era is
        // one 400-year cycle of 146,097 days.
        val days = daysSinceEpoch + 719_468
        val era = (if (days >= 0) days else days - 146_096) / 146_097
        val dayOfEra = days - era * 146_097
        val yearOfEra = (dayOfEra - dayOfEra / 1_460 + dayOfEra / 36_524 - dayOfEra / 146_096) / 365
        val year = yearOfEra + era * 400
        val dayOfYear = dayOfEra - (365 * yearOfEra + yearOfEra / 4 - yearOfEra / 100)
        val monthPrime = (5 * dayOfYear + 2) / 153
        val day = dayOfYear - (153 * monthPrime + 2) / 5 + 1
        // Months are counted from March, so January and February belong to the next civil year,
        // hence the +1 below. Day 0 traces to yearOfEra 369, dayOfYear 306, monthPrime 10 and day
        // 1, which gives 1970-01-01.
        val month = if (monthPrime < 10) monthPrime + 3 else monthPrime - 9

        return Triple(
            (if (month <= 2) year + 1 else year).toInt(),
            month.toInt(),
            day.toInt(),
        )
    }
}
