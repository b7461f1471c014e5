/*
 * Immutable record of an installation's UUID, creation time string and platform hint.
 */
package app.welcometv.player.core

data class InstallationIdentity(
    val installationUuid: String,
    val createdAt: String,
    val platformHint: String,
)
