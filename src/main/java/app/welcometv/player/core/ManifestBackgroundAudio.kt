/*
 * Immutable value pairing an asset id string with a loop flag; equality compares both fields.
 */
package app.welcometv.player.core

data class ManifestBackgroundAudio(
    val assetId: String,
    val loop: Boolean
)
