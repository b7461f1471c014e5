/*
 * Holds one immutable record of the Android player's provisioning, activation, core configuration,
 * entitlement, manifest-sync and error status. Every property has a default, so a snapshot can be
 * built with no arguments: strings start empty, counts and byte sizes start at zero, and the sync
 * state starts as "none".
 */
package app.welcometv.player.provisioning

import app.welcometv.player.config.AppConfig

/**
 * Every property is val, so a changed snapshot comes from copy with named arguments, and equality
 * compares all fields. playerEnabled and slideshowId default to null, which keeps their absence
 * apart from false or zero.
 */
data class ProvisioningSnapshot(
  val state: ProvisioningState = ProvisioningState.INITIALIZING,
  val message: String = "Initializing Android player…",
  val installationUuid: String = "",
  val activationUuid: String = "",
  val activationCode: String = "",
  val activationExpiresAt: String = "",
  val coreDeviceUuid: String = "",
  val credentialStored: Boolean = false,
  val playerUuid: String = "",
  val playerCode: String = "",
  val roomLabel: String = "",
  val playerEnabled: Boolean? = null,
  val slideshowId: Long? = null,
  val configSchema: Int = 0,
  val entitlementStatus: String = "",
  val entitlementSlotType: String = "",
  val entitlementMode: String = "",
  val entitlementValidUntil: String = "",
  val configRevision: String = "",
  val configSource: String = "",
  val statusIntervalSeconds: Long = AppConfig.CORE_RUNTIME_DEFAULT_STATUS_SECONDS,
  val lastCoreSuccessAt: String = "",
  val manifestSyncState: String = "none",
  val manifestVersion: String = "",
  val manifestSchema: Int = 0,
  val manifestSource: String = "",
  val activeManifestVersion: String = "",
  val assetsRequired: Int = 0,
  val assetsCached: Int = 0,
  val assetsDownloaded: Int = 0,
  val assetsMissing: Int = 0,
  val syncCurrentIndex: Int = 0,
  val syncCurrentFilename: String = "",
  val syncCurrentBytes: Long = 0,
  val syncCurrentTotalBytes: Long = 0,
  val cacheBytes: Long = 0,
  val lastManifestSyncAt: String = "",
  val manifestError: String = "",
  val lastErrorCode: String = "",
  val lastErrorMessage: String = "",
)
