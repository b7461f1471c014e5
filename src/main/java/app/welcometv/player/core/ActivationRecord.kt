/*
 * Immutable value holding an activation's identifiers, code, token, status, expiry, poll interval,
 * server address and local timestamps; only lastPollAtLocal has a default.
 */
package app.welcometv.player.core

data class ActivationRecord(
    val installationUuid: String,
    val activationUuid: String,
    val activationCode: String,
    val activationToken: String,
    val status: String,
    val expiresAt: String,
    val pollIntervalSeconds: Long,
    val coreDeviceUuid: String,
    val coreBaseUrl: String,
    val createdAtLocal: String,
    val lastPollAtLocal: String = "",
)
