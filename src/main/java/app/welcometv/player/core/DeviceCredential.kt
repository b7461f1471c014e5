/*
 * Immutable record of a device token, with the scheme defaulting to "Bearer" and the header name
 * defaulted, plus identifying UUIDs, player code, base URL and two local time strings.
 */
package app.welcometv.player.core

data class DeviceCredential(
    val scheme: String = "Bearer",
    val token: String,
    val deviceHeader: String = "X-WTV-Device-ID",
    val coreDeviceUuid: String,
    val playerUuid: String,
    val playerCode: String,
    val sourceActivationUuid: String,
    val installationUuid: String,
    val coreBaseUrl: String,
    val claimedAtLocal: String,
    val storedAtLocal: String,
)
