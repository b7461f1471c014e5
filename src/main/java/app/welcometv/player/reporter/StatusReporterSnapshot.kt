package app.welcometv.player.reporter

/**
 * The defaults describe a reporter that has never run: empty timestamps and zero counters mean no
 * attempt yet.
 */
data class StatusReporterSnapshot(
    val status: String = "stopped",
    val message: String = "Reporter has not started.",
    val playerId: String = "",
    val displayState: String = "pending",
    val endpoint: String = "",
    val reporterVersion: String = "",
    val authConfigured: Boolean = false,
    val lastAttemptAt: String = "",
    val lastSuccessAt: String = "",
    val lastHttpStatus: Int = 0,
    val lastDurationMs: Long = 0,
    val consecutiveFailures: Int = 0,
    val nextHeartbeatSeconds: Long = 0,
    val lastReason: String = "",
)
