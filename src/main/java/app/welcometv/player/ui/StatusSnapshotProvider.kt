/*
 * Exposes the status reporter's current snapshot as a no-argument function, read fresh on each
 * call.
 */
package app.welcometv.player.ui

import app.welcometv.player.reporter.StatusReporter
import app.welcometv.player.reporter.StatusReporterSnapshot

internal class StatusSnapshotProvider(
    private val reporter: StatusReporter,
) : () -> StatusReporterSnapshot {
    override fun invoke(): StatusReporterSnapshot = reporter.currentSnapshot()
}
