/*
 * Bundles the canvas size, ordered playback items, optional background audio and skip counts
 * loaded for playback.
 */
package app.welcometv.player.playback

data class PlaybackQueue(
    val manifestVersion: String,
    val canvasWidth: Int,
    val canvasHeight: Int,
    val items: List<PlaybackItem>,
    val backgroundAudio: PlaybackAudioItem?,
    val backgroundAudioError: String,
    val htmlSlidesAvailable: Int,
    val htmlSlidesSkipped: Int,
    val invalidMediaSkipped: Int,
)
