/*
 * Immutable picture of the reporter's status; the defaults describe a reporter that never started,
 * with empty strings and zero counters meaning nothing has happened yet.
 */
package app.welcometv.player.reporter

data class StatusReporterSnapshot(
    val state: String = "stopped",
    val reason: String = "Reporter has not started.",
    val playerId: String = "",
    val displayState: String = "pending",
    val endpoint: String = "",
    val scriptVersion: String = "",
    val hasApiToken: Boolean = false,
    val lastAttemptAt: String = "",
    val lastSuccessAt: String = "",
    val lastHttpStatus: Int = 0,
    val lastLatencyMs: Long = 0,
    val consecutiveFailures: Int = 0,
    val nextReportInSeconds: Long = 0,
    val lastTrigger: String = "",
)
