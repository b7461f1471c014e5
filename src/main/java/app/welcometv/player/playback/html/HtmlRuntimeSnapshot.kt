/*
 * Immutable status record for the current HTML slide, with defaults that describe an idle, empty
 * state.
 */
package app.welcometv.player.playback.html

data class HtmlRuntimeSnapshot(
    val state: HtmlRuntimeState = HtmlRuntimeState.IDLE,
    val label: String = "",
    val source: String = "",
    val cacheState: String = "",
    val resourceCount: Int = 0,
    val resourceFailures: Int = 0,
    val lastSuccessAt: String = "",
    val lastError: String = "",
)
