/*
 * Parsed slideshow manifest: canvas size, optional background audio, assets and slides, with the
 * source JSON kept.
 */
package app.welcometv.player.core

data class PlayerManifest(
    val manifestVersion: String,
    val schemaVersion: Int,
    val playerUuid: String,
    val slideshowId: Long,
    val canvasWidth: Int,
    val canvasHeight: Int,
    val backgroundAudio: ManifestBackgroundAudio?,
    val assets: List<ManifestAsset>,
    val slides: List<ManifestSlide>,
    val rawJson: String,
)
