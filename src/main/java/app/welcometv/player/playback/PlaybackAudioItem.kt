/*
 * Holds one audio asset's identity, checksum, local file and loop flag for playback.
 */
package app.welcometv.player.playback

import java.io.File

data class PlaybackAudioItem(
    val assetId: String,
    val filename: String,
    val mimeType: String,
    val sha256: String,
    val file: File,
    val loop: Boolean,
)
