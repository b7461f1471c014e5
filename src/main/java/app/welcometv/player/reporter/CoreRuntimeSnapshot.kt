package app.welcometv.player.reporter

import app.welcometv.player.config.AppConfig

/** Snapshot of the CORE-backed player runtime. */
data class CoreRuntimeSnapshot(
  val lifecycle: String = "stopped",
  val lastRuntimeMessage: String = "CORE runtime has not started.",
  val statusIntervalSeconds: Long = AppConfig.CORE_RUNTIME_DEFAULT_STATUS_SECONDS,
  val lastStatusAttemptAt: String = "",
  val lastStatusSuccessAt: String = "",
  val lastStatusHttpCode: Int = 0,
  val lastServerReceivedAt: String = "",
  val lastCoreErrorCode: String = "",
  val consecutiveStatusFailures: Int = 0,
  val capabilitiesState: String = "waiting",
  val lastCapabilitiesMessage: String = "Waiting for permanent Device credential.",
  val lastCapabilitiesAttemptAt: String = "",
  val lastCapabilitiesSuccessAt: String = "",
  val lastCapabilitiesHttpCode: Int = 0,
  val lastCapabilitiesSchemaVersion: Int = 0,
  val lastCapabilitiesErrorCode: String = "",
  val errorDeliveryState: String = "idle",
  val errorDeliveryMessage: String = "No structured runtime errors reported.",
  val errorQueueDepth: Int = 0,
  val lastErrorCode: String = "",
  val lastErrorDeliveryAt: String = "",
  val lastAcceptedErrorAt: String = "",
  val lastErrorHttpCode: Int = 0,
  val lastErrorUuid: String = "",
  val lastErrorAttentionRequired: Boolean = false,
)
