/*
 * Room row for the manifest_items table, holding one playback entry of a manifest version.
 */
package app.welcometv.player.storage.db

import androidx.room.Entity

/**
 * The composite key allows one row per position within each manifest version, and the same
 * position may recur across versions.
 */
@Entity(tableName = "manifest_items", primaryKeys = ["manifestVersion", "position"])
data class ManifestItemEntity(
    val manifestVersion: String,
    val position: Int,
    val slideId: Long,
    val type: String,
    val assetId: String,
    val durationMode: String,
    val durationMs: Long,
    val loop: Boolean,
    val useMediaAudio: Boolean,
    val htmlKey: String,
    val validFrom: String,
    val validUntil: String,
)
