/*
 * Immutable description of one asset: ID, URL, filename, media and MIME types, byte size and
 * SHA-256 digest.
 */
package app.welcometv.player.core

data class ManifestAsset(
    val assetId: String,
    val url: String,
    val filename: String,
    val mediaType: String,
    val mimeType: String,
    val sizeBytes: Long,
    val sha256: String,
)
