/*
 * Exposes the coordinator's current playback snapshot as a no-argument function; every call asks
 * the coordinator afresh.
 */
package app.welcometv.player.ui

import app.welcometv.player.playback.PlaybackCoordinator
import app.welcometv.player.playback.PlaybackSnapshot

internal class PlaybackSnapshotProvider(
    private val coordinator: PlaybackCoordinator,
) : () -> PlaybackSnapshot {
    override fun invoke(): PlaybackSnapshot = coordinator.currentSnapshot()
}
