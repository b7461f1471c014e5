/*
 * Aggregate runtime state combining lifecycle, provisioning, playback, network and recovery
 * sections; RuntimeStateStore replaces one section per update via copy and restamps updatedAt.
 */
package app.welcometv.player.runtime

import app.welcometv.player.playback.PlaybackSnapshot
import app.welcometv.player.provisioning.ProvisioningSnapshot
import app.welcometv.player.recovery.RecoverySnapshot

data class RuntimeStateSnapshot(
    val lifecycle: String = "initializing",
    val provisioning: ProvisioningSnapshot = ProvisioningSnapshot(),
    val playback: PlaybackSnapshot = PlaybackSnapshot(),
    val network: NetworkSnapshot = NetworkSnapshot(),
    val recovery: RecoverySnapshot = RecoverySnapshot(),
    val updatedAt: String = "",
)
