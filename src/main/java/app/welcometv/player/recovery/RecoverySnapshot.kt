/*
 * Holds one immutable record of recovery state: health, watchdog flag, last action and reason,
 * running counters, storage byte figures, manifest versions and audit and recovery time strings.
 */
package app.welcometv.player.recovery

/**
 * Every field has a default, so a no-argument instance reads healthy and unarmed, with zero counts
 * and the idle message.
 */
data class RecoverySnapshot(
    val health: RecoveryHealth = RecoveryHealth.HEALTHY,
    val watchdogArmed: Boolean = false,
    val lastAction: RecoveryAction = RecoveryAction.NONE,
    val lastReason: String = "",
    val recoveryCount: Int = 0,
    val playbackRestarts: Int = 0,
    val storageCleanups: Int = 0,
    val corruptAssets: Int = 0,
    val tempFilesRemoved: Int = 0,
    val orphanFilesRemoved: Int = 0,
    val cacheBytes: Long = 0L,
    val freeBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val activeManifestVersion: String = "",
    val rollbackManifestVersion: String = "",
    val lastAuditAt: String = "",
    val lastRecoveryAt: String = "",
    val message: String = "Recovery idle.",
)
