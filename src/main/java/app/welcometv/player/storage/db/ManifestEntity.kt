/*
 * Holds one fetched manifest with its identifiers, ETag, raw JSON text and fetch time; activatedAt
 * is empty unless passed.
 */
package app.welcometv.player.storage.db

data class ManifestEntity(
    val manifestVersion: String,
    val schemaVersion: Int,
    val playerUuid: String,
    val deviceUuid: String,
    val slideshowId: Long,
    val etag: String,
    val rawJson: String,
    val fetchedAt: String,
    val activatedAt: String = "",
)
