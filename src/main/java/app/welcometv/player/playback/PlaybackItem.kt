/*
 * Describes one slide by position, type and duration settings, plus an optional local media file
 * with audio and loop flags, HTML source fields and validity bounds; unused fields default to
 * empty strings, null or false.
 */
package app.welcometv.player.playback

import java.io.File

data class PlaybackItem(
    val slideId: Long,
    val position: Int,
    val type: String,
    val durationMode: String,
    val durationMs: Long,
    val assetId: String = "",
    val filename: String = "",
    val mimeType: String = "",
    val sha256: String = "",
    val file: File? = null,
    val loop: Boolean = false,
    val useMediaAudio: Boolean = false,
    val htmlUrl: String = "",
    val htmlContent: String = "",
    val htmlKey: String = "",
    val htmlLabel: String = "",
    val htmlBaseUrl: String = "",
    val provider: String = "",
    val validFrom: String = "",
    val validUntil: String = "",
)
