/*
 * Formats and checks yyyy-MM-dd day strings in the default time zone, using strict parsing, so
 * PlayerConfig can compare days as text.
 */
package app.welcometv.player.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object PlayerEntitlementClock {
    fun todayLocalIso(nowMillis: Long = System.currentTimeMillis()): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        formatter.isLenient = false
        return formatter.format(Date(nowMillis))
    }

    fun isValidIsoDate(value: String): Boolean {
        if (!value.matches(Regex("^\\d{4}-\\d{2}-\\d{2}$"))) return false
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        formatter.isLenient = false
        val parsed = runCatching { formatter.parse(value) }.getOrNull() ?: return false
        // The round-trip rejects strings that fit the pattern but format back differently.
        return formatter.format(parsed) == value
    }
}
