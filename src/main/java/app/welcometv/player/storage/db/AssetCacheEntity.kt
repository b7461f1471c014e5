/*
 * Room table row describing a downloaded media file by its SHA-256, with its local path and its
 * verification and last-use timestamps.
 */
package app.welcometv.player.storage.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "asset_cache")
data class AssetCacheEntity(
    @PrimaryKey val sha256: String,
    val filename: String,
    val mediaType: String,
    val mimeType: String,
    val sizeBytes: Long,
    val localPath: String,
    val verifiedAt: String,
    val lastUsedAt: String,
)
