/*
 * Holds a player's parsed configuration and decides whether offline playback is allowed. The
 * decision uses the enabled flag, the schema version and the entitlement fields, with
 * PlayerEntitlementClock supplying today's date and date validation.
 */
package app.welcometv.player.core

import java.util.Locale

data class PlayerConfig(
    val schemaVersion: Int,
    val configRevision: String,
    val playerUuid: String,
    val playerCode: String,
    val roomLabel: String,
    val enabled: Boolean,
    val deviceUuid: String,
    val platform: String,
    val slideshowId: Long?,
    val entitlementStatus: String = "legacy_compatible",
    val entitlementSlotType: String = "legacy",
    val entitlementMode: String = "config_schema_1_compat",
    val entitlementValidUntil: String = "",
    val configIntervalSeconds: Long,
    val statusIntervalSeconds: Long,
    val rawJson: String,
) {
    fun offlinePlaybackAllowed(todayIso: String = PlayerEntitlementClock.todayLocalIso()): Boolean {
        if (!enabled) return false
        // Below schema 2, the entitlement fields are never consulted, so an enabled player always
        // plays.
        if (schemaVersion < 2) return true

        return when (entitlementStatus.lowercase(Locale.ROOT)) {
            "legacy_compatible", "included" -> true
            "licensed" -> {
                // Both values are zero-padded yyyy-MM-dd strings, so string comparison follows
                // date order. Playback stops on the validUntil day itself, and a malformed date
                // denies it.
                PlayerEntitlementClock.isValidIsoDate(entitlementValidUntil) &&
                    todayIso < entitlementValidUntil
            }
            else -> false
        }
    }
}
