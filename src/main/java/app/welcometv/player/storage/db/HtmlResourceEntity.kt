/*
 * Room table row for one cached sub-resource of an HTML snapshot, stored with HTTP metadata.
 */
package app.welcometv.player.storage.db

import androidx.room.Entity

/**
 * The composite key allows one row per request URL within each snapshot.
 */
@Entity(tableName = "html_resources", primaryKeys = ["snapshotKey", "requestUrl"])
data class HtmlResourceEntity(
    val snapshotKey: String,
    val requestUrl: String,
    val mimeType: String,
    val encoding: String,
    val localPath: String,
    val sizeBytes: Long,
    val cachedAt: String,
    val etag: String,
    val lastModified: String,
)
