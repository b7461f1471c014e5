/*
 * Lists the audio modes, each with the string used to report it.
 */
package app.welcometv.player.playback.audio

enum class AudioMode(val wireValue: String) {
    SILENT("silent"),
    BACKGROUND("background_audio"),
    VIDEO_AUDIO("video_audio"),
    PAUSED("paused"),
}
