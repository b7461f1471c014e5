/*
 * Lifecycle states for HTML playback, each paired with a lowercase string form held in wireValue.
 */
package app.welcometv.player.playback.html

enum class HtmlRuntimeState(val wireValue: String) {
    IDLE("idle"),
    PREPARING("preparing"),
    ONLINE("online"),
    LOCAL_CACHE("local_cache"),
    READY("ready"),
    PARTIAL("partial"),
    ERROR("error"),
}
