/*
 * Room table row recording, for each player UUID, which manifest version is active and when it was
 * activated.
 */
package app.welcometv.player.storage.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "active_manifest")
data class ActiveManifestEntity(
    @PrimaryKey val playerUuid: String,
    val manifestVersion: String,
    val activatedAt: String,
)
