/*
 * Checks PlayerConfig.offlinePlaybackAllowed against a local ISO day, and checks the
 * PlayerEntitlementClock helpers that produce and validate that day. A builder yields a licensed
 * schema 2 config, and each assertion overrides one or two fields so it isolates one rule: the
 * valid_until bound, the status, the enabled flag or the schema. The last test changes the JVM
 * default time zone and restores it in finally, because other code in the same JVM reads that
 * zone.
 */
package app.welcometv.player.rules

import app.welcometv.player.core.PlayerConfig
import app.welcometv.player.core.PlayerEntitlementClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant
import java.util.TimeZone

/** Whether a player may keep playing from its cache, and the local calendar day it is judged by. */
class EntitlementRulesTest {
    /**
     * The defaults describe a config that may play offline until its valid_until day. The revision
     * of 64 hex characters and the remaining fields only need to be well formed enough to build
     * the object.
     */
    private fun config(schema: Int = 2, enabled: Boolean = true, status: String = "licensed", validUntil: String = "2025-06-11") = PlayerConfig(
        schemaVersion = schema, configRevision = "a".repeat(64), playerUuid = "pl-1", playerCode = "WTV-0001", roomLabel = "",
        enabled = enabled, deviceUuid = "dev-1", platform = "android", slideshowId = 4L, entitlementStatus = status,
        entitlementValidUntil = validUntil, configIntervalSeconds = 300L, statusIntervalSeconds = 30L, rawJson = "{}",
    )

    @Test
    fun licenceEndsOnItsValidUntilDay() {
        // The bound is exclusive. With valid_until 2025-06-11, the day before plays, while that
        // day and any later day do not. The comparison is by date across a year change too:
        // 2025-12-31 is before 2026-01-01.
        assertTrue(config().offlinePlaybackAllowed("2025-06-10"))
        assertFalse(config().offlinePlaybackAllowed("2025-06-11"))
        assertFalse(config().offlinePlaybackAllowed("2025-06-12"))
        assertTrue(config(validUntil = "2026-01-01").offlinePlaybackAllowed("2025-12-31"))
        // For a licensed status, an empty valid_until or an impossible date (month 13) refuses
        // playback rather than granting it.
        assertFalse(config(validUntil = "").offlinePlaybackAllowed("2025-06-10"))
        assertFalse(config(validUntil = "2025-13-01").offlinePlaybackAllowed("2025-06-10"))
    }

    @Test
    fun statusEnabledFlagAndSchemaDecideTheRest() {
        // The statuses included and legacy compatible need no date, and the status matches
        // regardless of case. Every other status, including the empty one, refuses.
        assertTrue(config(status = "included", validUntil = "").offlinePlaybackAllowed("2025-06-10"))
        assertTrue(config(status = "Legacy_Compatible", validUntil = "").offlinePlaybackAllowed("2025-06-10"))
        for (status in listOf("suspended", "payment_required", "")) {
            assertFalse(status, config(status = status).offlinePlaybackAllowed("2025-06-10"))
        }
        // A disabled player is refused even with a status that needs no date, and schema 1 does
        // not lift that.
        assertFalse(config(enabled = false, status = "included").offlinePlaybackAllowed("2025-06-10"))
        assertFalse(config(schema = 1, enabled = false, status = "included").offlinePlaybackAllowed("2025-06-10"))
        // Schema 1 ignores status and valid_until: an enabled player with a suspended status and a
        // date long past still plays.
        assertTrue(config(schema = 1, status = "suspended", validUntil = "2000-01-01").offlinePlaybackAllowed("2025-06-10"))
    }

    @Test
    fun calendarDatesAreStrictAndTodayIsTheDeviceZoneDay() {
        // isValidIsoDate accepts only real calendar days written exactly as YYYY-MM-DD. The 2024
        // leap day passes, while a 2023 leap day, April 31, month 00, an unpadded month, a
        // trailing space, no dashes and a full timestamp all fail.
        assertTrue(PlayerEntitlementClock.isValidIsoDate("2024-02-29"))
        for (bad in listOf("2023-02-29", "2024-04-31", "2024-00-10", "2024-2-09", "2024-02-09 ", "20240209", "2024-02-09T00:00:00Z")) {
            assertFalse(bad, PlayerEntitlementClock.isValidIsoDate(bad))
        }
        val saved = TimeZone.getDefault()
        // 20:30 UTC is already the next day at UTC+14 but still the same day at UTC-7, so
        // todayLocalIso must read the default zone, not UTC.
        val instant = Instant.parse("2025-06-10T20:30:00Z").toEpochMilli()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"))
            assertEquals("2025-06-11", PlayerEntitlementClock.todayLocalIso(instant))
            TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"))
            assertEquals("2025-06-10", PlayerEntitlementClock.todayLocalIso(instant))
        } finally {
            TimeZone.setDefault(saved)
        }
    }
}
