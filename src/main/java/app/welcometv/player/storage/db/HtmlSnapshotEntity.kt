/*
 * Room entity caching one HTML page per snapshotKey, with its manifest version, slide, URLs,
 * content hash, cache state, resource counts, timestamps stored as strings and the last error.
 */
package app.welcometv.player.storage.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Every property has a non-null Kotlin type, so Room makes each column NOT NULL.
 */
@Entity(tableName = "html_snapshots")
data class HtmlSnapshotEntity(
    @PrimaryKey val snapshotKey: String,
    val manifestVersion: String,
    val slideId: Long,
    val htmlKey: String,
    val label: String,
    val sourceUrl: String,
    val baseUrl: String,
    val contentHash: String,
    val html: String,
    val cacheState: String,
    val resourceCount: Int,
    val resourceFailureCount: Int,
    val storedAt: String,
    val updatedAt: String,
    val lastSuccessAt: String,
    val lastError: String,
)
