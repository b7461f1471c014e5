package app.welcometv.player.runtime

import app.welcometv.player.playback.PlaybackSnapshot
import app.welcometv.player.provisioning.ProvisioningSnapshot
import app.welcometv.player.recovery.RecoverySnapshot
import app.welcometv.player.util.IsoTime
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds the latest runtime state snapshot and notifies subscribers on every
 * change.
 */
class RuntimeStateStore {
    /**
     * Copy-on-write lets listeners subscribe or unsubscribe during dispatch without breaking
     * iteration.
     */
    private val listeners = CopyOnWriteArrayList<(RuntimeStateSnapshot) -> Unit>()

    /**
     * Volatile lets current() read the latest snapshot without taking the update lock.
     */
    @Volatile
    private var snapshot: RuntimeStateSnapshot = RuntimeStateSnapshot(updatedAt = IsoTime.now())

    fun current(): RuntimeStateSnapshot = snapshot

    fun updateLifecycle(value: String) = update { it.copy(lifecycle = value) }

    fun updateProvisioning(value: ProvisioningSnapshot) = update { it.copy(provisioning = value) }

    fun updatePlayback(value: PlaybackSnapshot) = update { it.copy(playback = value) }

    fun updateNetwork(value: NetworkSnapshot) = update { it.copy(network = value) }

    fun updateRecovery(value: RecoverySnapshot) = update { it.copy(recovery = value) }

    // Under the update lock, so the replay cannot reach the listener after a newer update.
    @Synchronized
    fun subscribe(listener: (RuntimeStateSnapshot) -> Unit): () -> Unit {
        listeners += listener
        // Replay the current snapshot immediately.
        listener(snapshot)
        // Removes one occurrence of this listener.
        return { listeners -= listener }
    }

    /**
     * Serialised so concurrent updates to different sections cannot overwrite each other.
     * Listeners run under this lock, in update order.
     */
    @Synchronized
    private fun update(block: (RuntimeStateSnapshot) -> RuntimeStateSnapshot) {
        snapshot = block(snapshot).copy(updatedAt = IsoTime.now())
        // Captured once so every listener receives the same snapshot.
        val current = snapshot
        // A throwing listener is skipped without stopping the rest.
        listeners.forEach { runCatching { it(current) } }
    }
}
