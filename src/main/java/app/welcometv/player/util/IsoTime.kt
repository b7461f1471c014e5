/*
 * Produces UTC ISO-8601 timestamps and parses them back to epoch milliseconds.
 */
package app.welcometv.player.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object IsoTime {
    private val utc = TimeZone.getTimeZone("UTC")

    fun now(): String {
        // Built per call because SimpleDateFormat is not thread-safe.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        formatter.timeZone = utc
        return formatter.format(Date())
    }

    // Tries each accepted layout in order; 0 when none of them parses.
    fun parseMillis(value: String): Long {
        if (value.isBlank()) return 0L
        val normalized = value.trim()
        return listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
        ).firstNotNullOfOrNull { pattern ->
            runCatching {
                SimpleDateFormat(pattern, Locale.US).apply {
                    // Strict parsing rejects out-of-range fields instead of rolling them into the
                    // next unit.
                    isLenient = false
                    // Only the literal-'Z' layouts rely on this zone; the XXX layouts read the
                    // offset from the text.
                    timeZone = utc
                }.parse(normalized)?.time
            }.getOrNull()
        } ?: 0L
    }
}
