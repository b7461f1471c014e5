/*
 * Holds what prepare returns: the adjusted HTML, where it came from, and whether it was an offline
 * fallback.
 */
package app.welcometv.player.playback.html

data class PreparedHtml(
    val snapshotKey: String,
    val html: String,
    val baseUrl: String,
    val sourceUrl: String,
    val label: String,
    val source: String,
    val wasOfflineFallback: Boolean,
)
