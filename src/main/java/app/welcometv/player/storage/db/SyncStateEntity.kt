/*
 * Room row for the sync_state table, holding sync progress counters, the last error and the last
 * sync time.
 */
package app.welcometv.player.storage.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Keyed by playerUuid, so the table holds at most one row per player.
 */
@Entity(tableName = "sync_state")
data class SyncStateEntity(
    @PrimaryKey val playerUuid: String,
    val state: String,
    val manifestVersion: String,
    val assetsRequired: Int,
    val assetsCached: Int,
    val assetsDownloaded: Int,
    val assetsMissing: Int,
    val currentFilename: String,
    val lastSyncAt: String,
    val lastError: String,
)
