/*
 * Holds one published view of audio state: reported and desired modes, background track progress,
 * video audibility, focus state and the last error.
 */
package app.welcometv.player.playback.audio

data class AudioSnapshot(
    val mode: AudioMode = AudioMode.SILENT,
    val desiredMode: AudioMode = AudioMode.SILENT,
    val backgroundFilename: String = "",
    val backgroundLoop: Boolean = false,
    val backgroundPlaying: Boolean = false,
    val backgroundPositionMs: Long = 0L,
    val backgroundDurationMs: Long = 0L,
    val videoAudible: Boolean = false,
    val focusState: String = "none",
    val lastError: String = "",
)
