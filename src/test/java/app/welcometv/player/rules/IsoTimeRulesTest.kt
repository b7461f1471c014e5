/*
 * Checks that IsoTime.parseMillis turns the accepted timestamp forms into epoch milliseconds and
 * every other input into 0. Also checks that IsoTime.now writes a form that parseMillis reads
 * back.
 */
package app.welcometv.player.rules

import app.welcometv.player.util.IsoTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant
import kotlin.math.abs

/** The timestamp forms CORE sends (UTC 'Z' or an offset, with or without millis); anything else reads as 0. */
class IsoTimeRulesTest {
    private fun ms(text: String) = Instant.parse(text).toEpochMilli()

    @Test
    fun acceptedFormsAgreeOnTheInstant() {
        // Every form names 10:00 UTC: +02:00 means 12:00 local and -04:30 means 05:30 local.
        // Surrounding whitespace, including a newline, is trimmed before parsing.
        val base = ms("2025-03-01T10:00:00Z")
        assertEquals(base, IsoTime.parseMillis("2025-03-01T10:00:00Z"))
        assertEquals(base + 250, IsoTime.parseMillis("2025-03-01T10:00:00.250Z"))
        assertEquals(base, IsoTime.parseMillis("2025-03-01T12:00:00+02:00"))
        assertEquals(base + 250, IsoTime.parseMillis("2025-03-01T05:30:00.250-04:30"))
        assertEquals(base, IsoTime.parseMillis("  2025-03-01T10:00:00Z\n"))
        val now = IsoTime.now()
        // now() must carry exactly three fractional digits and the Z suffix, and it must read back
        // within 5 seconds of the system clock.
        assertTrue(now, now.matches(Regex("""\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}\.\d{3}Z""")))
        assertTrue(abs(IsoTime.parseMillis(now) - System.currentTimeMillis()) < 5_000)
    }

    @Test
    fun otherFormsReadAsZero() {
        // A bare date, a space separator, an impossible month, day or hour, a missing zone and
        // bare epoch digits all read as 0, the same as blank text.
        for (text in listOf("", "   ", "2025-03-01", "2025-03-01 10:00:00Z", "2025-13-01T10:00:00Z", "2025-02-30T10:00:00Z",
            "2025-03-01T25:00:00Z", "2025-03-01T10:00:00", "1741000000000", "tomorrow")) {
            assertEquals(text, 0L, IsoTime.parseMillis(text))
        }
    }
}
