/*
 * Holds one asset listed by a manifest version: its checksum, file name, types, byte size and
 * download URL.
 */
package app.welcometv.player.storage.db

data class ManifestAssetEntity(
    val manifestVersion: String,
    val assetId: String,
    val sha256: String,
    val filename: String,
    val mediaType: String,
    val mimeType: String,
    val sizeBytes: Long,
    val url: String,
)
