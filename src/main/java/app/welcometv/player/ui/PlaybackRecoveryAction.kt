/*
 * Wraps the coordinator as a reason-taking function; each call forwards the reason to
 * recoverCurrent.
 */
package app.welcometv.player.ui

import app.welcometv.player.playback.PlaybackCoordinator

internal class PlaybackRecoveryAction(
    private val coordinator: PlaybackCoordinator,
) : (String) -> Unit {
    override fun invoke(reason: String) {
        coordinator.recoverCurrent(reason)
    }
}
