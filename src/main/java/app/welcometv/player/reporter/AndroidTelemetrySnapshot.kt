/*
 * Holds one telemetry reading, with null for any metric that could not be measured.
 * AndroidTelemetry.collect never sets wifiSsid, so it keeps its null default.
 */
package app.welcometv.player.reporter

data class AndroidTelemetrySnapshot(
    val collectedAt: String = "",
    val ramTotalMb: Long? = null,
    val ramUsedMb: Long? = null,
    val diskTotalGb: Double? = null,
    val diskFreeGb: Double? = null,
    val netType: String = "unknown",
    val localIps: List<String> = emptyList(),
    val wifiSsid: String? = null,
    val ethLinkDetected: Boolean? = null,
    val manufacturer: String = "",
    val model: String = "",
    val osName: String = "Android",
    val osVersion: String = "",
    val apiLevel: Int = 0,
)
