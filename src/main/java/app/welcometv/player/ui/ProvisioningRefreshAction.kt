/*
 * Wraps the provisioning manager as a no-argument action that triggers an immediate refresh.
 */
package app.welcometv.player.ui

import app.welcometv.player.provisioning.ProvisioningManager

internal class ProvisioningRefreshAction(
    private val manager: ProvisioningManager,
) : () -> Unit {
    override fun invoke() {
        manager.refreshNow()
    }
}
