/*
 * Room data-access interface for the player's offline cache: manifests with their assets and
 * items, cached asset files, a per-player active-manifest pointer, sync state, and HTML snapshots
 * with their sub-resources. Writes are upserts, so callers build whole entities and hand them over
 * rather than patching single fields. Reads fetch by key or list by owner, and a few deletes and
 * one update keep the tables consistent.
 */
package app.welcometv.player.storage.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CacheDao {
    /**
     * SQLite REPLACE removes any conflicting row and inserts the new one, so a re-received
     * manifest overwrites the old row in full rather than merging fields.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertManifest(entity: ManifestEntity)

    /**
     * Replacing is per row: rows from an earlier list whose keys are missing from the new list
     * stay, so deleteManifestAssets or deleteManifestItems must run first when a list shrinks.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertManifestAssets(entities: List<ManifestAssetEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertManifestItems(entities: List<ManifestItemEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertAssetCache(entity: AssetCacheEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertActiveManifest(entity: ActiveManifestEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertSyncState(entity: SyncStateEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertHtmlSnapshot(entity: HtmlSnapshotEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertHtmlResource(entity: HtmlResourceEntity)

    /**
     * LIMIT 1 makes this return a single row or null even if several rows share a version string.
     */
    @Query("SELECT * FROM manifests WHERE manifestVersion = :manifestVersion LIMIT 1")
    fun manifest(manifestVersion: String): ManifestEntity?

    @Query("SELECT * FROM manifest_assets WHERE manifestVersion = :manifestVersion ORDER BY `order` ASC")
    fun manifestAssets(manifestVersion: String): List<ManifestAssetEntity>

    /**
     * Keyed by content hash, so identical files downloaded under different filenames share one
     * cache row and one local path.
     */
    @Query("SELECT * FROM asset_cache WHERE sha256 = :sha256 LIMIT 1")
    fun cachedAsset(sha256: String): AssetCacheEntity?

    @Query("SELECT * FROM asset_cache")
    fun allCachedAssets(): List<AssetCacheEntity>

    /**
     * Returns only the pointer row, while activeManifest below follows it into manifests in one
     * query, giving null if either the pointer or the manifest row is absent.
     */
    @Query("SELECT * FROM active_manifest WHERE playerUuid = :playerUuid LIMIT 1")
    fun activePointer(playerUuid: String): ActiveManifestEntity?

    @Query("SELECT * FROM manifests WHERE manifestVersion = (SELECT manifestVersion FROM active_manifest WHERE playerUuid = :playerUuid LIMIT 1) LIMIT 1")
    fun activeManifest(playerUuid: String): ManifestEntity?

    @Query("SELECT * FROM sync_state WHERE playerUuid = :playerUuid LIMIT 1")
    fun syncState(playerUuid: String): SyncStateEntity?

    @Query("SELECT * FROM manifests WHERE playerUuid = :playerUuid AND deviceUuid = :deviceUuid AND activatedAt IS NOT NULL ORDER BY activatedAt DESC")
    fun activatedManifests(playerUuid: String, deviceUuid: String): List<ManifestEntity>

    /**
     * Picks the newest received manifest whether or not it was ever activated, unlike
     * activatedManifests, which skips rows with a null activatedAt; the ordering compares
     * timestamp strings as text.
     */
    @Query("SELECT * FROM manifests WHERE playerUuid = :playerUuid AND deviceUuid = :deviceUuid ORDER BY receivedAt DESC LIMIT 1")
    fun latestManifest(playerUuid: String, deviceUuid: String): ManifestEntity?

    @Query("SELECT * FROM html_snapshots WHERE snapshotKey = :snapshotKey LIMIT 1")
    fun htmlSnapshot(snapshotKey: String): HtmlSnapshotEntity?

    @Query("SELECT * FROM html_snapshots")
    fun allHtmlSnapshots(): List<HtmlSnapshotEntity>

    @Query("SELECT * FROM html_resources WHERE snapshotKey = :snapshotKey")
    fun htmlResources(snapshotKey: String): List<HtmlResourceEntity>

    @Query("SELECT * FROM html_resources WHERE snapshotKey = :snapshotKey AND requestUrl = :requestUrl LIMIT 1")
    fun htmlResource(snapshotKey: String, requestUrl: String): HtmlResourceEntity?

    @Query("DELETE FROM active_manifest WHERE playerUuid = :playerUuid")
    fun clearActiveManifest(playerUuid: String)

    /**
     * Paired with the upsert above to rebuild a version's asset list from scratch.
     */
    @Query("DELETE FROM manifest_assets WHERE manifestVersion = :manifestVersion")
    fun deleteManifestAssets(manifestVersion: String)

    @Query("DELETE FROM manifest_items WHERE manifestVersion = :manifestVersion")
    fun deleteManifestItems(manifestVersion: String)

    @Query("DELETE FROM html_resources WHERE snapshotKey = :snapshotKey")
    fun deleteHtmlResources(snapshotKey: String)

    @Query("DELETE FROM html_snapshots WHERE snapshotKey = :snapshotKey")
    fun deleteHtmlSnapshot(snapshotKey: String)

    @Query("DELETE FROM asset_cache WHERE sha256 = :sha256")
    fun deleteAssetCache(sha256: String)

    /**
     * Cleans up resources left behind when deleteHtmlSnapshot runs without deleteHtmlResources for
     * the same key.
     */
    @Query("DELETE FROM html_resources WHERE snapshotKey NOT IN (SELECT snapshotKey FROM html_snapshots)")
    fun deleteOrphanHtmlResources()

    /**
     * Changes every manifest row with this version and does nothing if none matches; the
     * active_manifest pointer is written separately through upsertActiveManifest.
     */
    @Query("UPDATE manifests SET activatedAt = :activatedAt WHERE manifestVersion = :manifestVersion")
    fun markManifestActivated(manifestVersion: String, activatedAt: String)
}
