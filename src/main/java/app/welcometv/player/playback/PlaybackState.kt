/*
 * Lists the playback states, each paired with a lowercase snake_case wireValue string.
 */
package app.welcometv.player.playback

enum class PlaybackState(val wireValue: String) {
    IDLE("idle"),
    LOADING("loading"),
    PLAYING("playing"),
    PAUSED("paused"),
    MEDIA_ERROR("media_error"),
    ERROR("error"),
    STOPPED("stopped"),
}
