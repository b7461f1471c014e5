/*
 * Immutable network state record; defaults describe an offline, unknown-transport network.
 */
package app.welcometv.player.runtime

data class NetworkSnapshot(
    val online: Boolean = false,
    val transport: String = "unknown",
    val localIp: String = "",
    val updatedAt: String = "",
)
