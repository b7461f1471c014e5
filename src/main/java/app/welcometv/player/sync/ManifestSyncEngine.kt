/*
 * Brings a player's local content in line with its assigned slideshow. It fetches the Player
 * Manifest from CORE, reusing the cached copy on HTTP 304. It then checks or downloads every
 * listed asset and verifies them all again. Only after that does it activate the manifest and
 * prune unused assets and HTML caches. restoreLocal and restoreLocalFast rebuild a status from the
 * active manifest without the network, using stronger or faster asset checks. Every step reports
 * progress through the onSnapshot callback. Terminal results of synchronize, restoreLocal and the
 * unassigned case are also written to the sync-state table so snapshotFromStorage can read them
 * back later.
 */
package app.welcometv.player.sync

import android.content.Context

import app.welcometv.player.config.AppConfig
import app.welcometv.player.core.CoreApiClient
import app.welcometv.player.core.DeviceCredential
import app.welcometv.player.core.ManifestAsset
import app.welcometv.player.core.PlayerConfig
import app.welcometv.player.core.PlayerManifest
import app.welcometv.player.core.ProtocolParser
import app.welcometv.player.playback.html.HtmlCacheRepository
import app.welcometv.player.storage.AssetStore
import app.welcometv.player.storage.ManifestRepository
import app.welcometv.player.storage.db.SyncStateEntity
import app.welcometv.player.util.IsoTime

/**
 * Runs each sync step synchronously on the caller's thread. Failures are thrown out of synchronize
 * rather than returned as ERROR snapshots, so the caller must catch them and decide what to
 * record.
 */
class ManifestSyncEngine(
    context: Context,
    private val api: CoreApiClient = CoreApiClient(),
    private val onSnapshot: (SyncSnapshot) -> Unit = {},
) {
    // The repository, asset store and HTML cache are all built from the application context, so
    // the engine does not hold on to an Activity.
    private val repository = ManifestRepository(context.applicationContext)
    private val assetStore = AssetStore(context.applicationContext)
    private val downloader = AssetDownloader()
    private val htmlCache = HtmlCacheRepository(context.applicationContext)

    // wireValue is the string stored in SyncStateEntity.state, and snapshotFromStorage maps it
    // back. Renaming a wire value orphans rows already persisted under the old string.
    enum class State(val wireValue: String) {
        NONE("none"), UNASSIGNED("unassigned"), FETCHING("fetching"), CHECKING("checking"), DOWNLOADING("downloading"), VERIFYING("verifying"), ACTIVATING("activating"), CLEANUP("cleanup"), READY("ready"), READY_OFFLINE("ready_offline"), ERROR("error")
    }

    // One immutable progress report. Each step builds a fresh instance, so any field a step does
    // not set falls back to its zero or empty default rather than to the previous snapshot's
    // value.
    data class SyncSnapshot(
        val state: State = State.NONE,
        val manifestVersion: String = "",
        val schemaVersion: Int = 0,
        val source: String = "",
        val assetsRequired: Int = 0,
        val assetsCached: Int = 0,
        val assetsDownloaded: Int = 0,
        val assetsMissing: Int = 0,
        val currentIndex: Int = 0,
        val currentFilename: String = "",
        val currentBytes: Long = 0,
        val currentTotalBytes: Long = 0,
        val activeManifestVersion: String = "",
        val cacheBytes: Long = 0,
        val lastSyncAt: String = "",
        val lastError: String = "",
    )

    // Returns the READY snapshot on success. Any failed precondition, response check or asset step
    // throws, so repository.activate is never reached and the active manifest is left untouched by
    // this call.
    fun synchronize(credential: DeviceCredential, config: PlayerConfig): SyncSnapshot {
        /**
         * With no slideshow assigned, the active pointer is cleared and UNASSIGNED is persisted
         * without contacting CORE.
         */
        if (config.slideshowId == null) {
            repository.clearActive(credential.playerUuid)
            return publishAndPersist(
                credential,
                SyncSnapshot(
                    state = State.UNASSIGNED,
                    source = "config",
                    activeManifestVersion = "",
                    cacheBytes = assetStore.cacheSizeBytes(),
                    lastSyncAt = IsoTime.now(),
                ),
            )
        }
        assetStore.clearTemps()
        /**
         * Captured before activation so the previously active manifest's HTML cache survives the
         * cleanup at the end.
         */
        val activeBefore = repository.activeManifestVersion(credential.playerUuid)
        val cached = repository.latest(credential)
        publish(
            SyncSnapshot(
                state = State.FETCHING,
                manifestVersion = cached?.manifest?.manifestVersion.orEmpty(),
                source = "network",
                activeManifestVersion = repository.activeManifestVersion(credential.playerUuid),
                cacheBytes = assetStore.cacheSizeBytes(),
            ),
        )
        /**
         * The cached etag is passed along so CORE can answer 304. With no cached manifest an empty
         * string is sent.
         */
        val response = api.fetchPlayerManifest(credential, cached?.etag.orEmpty())
        val updatedAt = IsoTime.now()
        val manifest: PlayerManifest
        val source: String
        if (response.status == 304) {
            // A 304 is only usable when a manifest was cached; otherwise there is nothing to fall
            // back on.
            if (cached == null) error("CORE returned HTTP 304 but no Player Manifest metadata is cached locally.")
            manifest = cached.manifest
            source = "not-modified"
        } else {
            val feed = response.body ?: error("CORE returned an empty Player Manifest response.")
            // A body with success missing or false is rejected just like an explicit failure.
            require(feed.optBoolean("success", false)) { "CORE returned an unsuccessful Player Manifest response." }
            val rawManifest = feed.optJSONObject("manifest") ?: error("CORE returned an invalid Player Manifest response.")
            manifest = ProtocolParser.playerManifest(rawManifest, credential)
            require(manifest.slideshowId == config.slideshowId) {
                "Player Manifest slideshow ${manifest.slideshowId} does not match Player Config assignment ${config.slideshowId}."
            }
            // When CORE sends no etag, the quoted manifest version is stored instead, e.g. version
            // v7 becomes "v7" with the quotes, so the candidate always has a non-blank etag.
            repository.saveCandidate(manifest, credential, response.etag.ifBlank { "\"${manifest.manifestVersion}\"" }, updatedAt)
            source = "network"
        }
        /**
         * Repeats the assignment check for the 304 path, where the cached manifest may belong to a
         * slideshow assigned earlier.
         */
        require(manifest.slideshowId == config.slideshowId) {
            "Cached Player Manifest no longer matches the current slideshow assignment."
        }

        var cachedAssets = 0
        var downloadedAssets = 0
        /**
         * First pass: assets already on disk that pass findVerified count as cached; the others
         * are downloaded one at a time. Example: 5 assets, 2 cached and 1 downloaded so far gives
         * assetsMissing 2 in the CHECKING snapshot.
         */
        manifest.assets.forEachIndexed { index, asset ->
            val existing = repository.cachedAsset(asset.sha256)
            publish(
                SyncSnapshot(
                    state = State.CHECKING,
                    manifestVersion = manifest.manifestVersion,
                    schemaVersion = manifest.schemaVersion,
                    source = source,
                    assetsRequired = manifest.assets.size,
                    assetsCached = cachedAssets,
                    assetsDownloaded = downloadedAssets,
                    assetsMissing = (manifest.assets.size - cachedAssets - downloadedAssets).coerceAtLeast(0),
                    currentIndex = index + 1,
                    currentFilename = asset.filename,
                    activeManifestVersion = repository.activeManifestVersion(credential.playerUuid),
                    cacheBytes = assetStore.cacheSizeBytes(),
                ),
            )
            // The stored localPath is only a hint; an empty string is passed when the repository
            // has no row for this hash.
            val verified = assetStore.findVerified(asset, existing?.localPath.orEmpty())
            if (verified != null) {
                cachedAssets++
                repository.upsertVerifiedAsset(asset, verified.absolutePath)
            } else {
                // downloadAsset receives the counters before this asset is counted, and throws on
                // any download, storage or verification failure, which aborts the whole sync.
                downloadAsset(credential, manifest, asset, index, cachedAssets, downloadedAssets, source)
                downloadedAssets++
            }
        }
        publish(
            SyncSnapshot(
                state = State.VERIFYING,
                manifestVersion = manifest.manifestVersion,
                schemaVersion = manifest.schemaVersion,
                source = source,
                assetsRequired = manifest.assets.size,
                assetsCached = cachedAssets,
                assetsDownloaded = downloadedAssets,
                activeManifestVersion = repository.activeManifestVersion(credential.playerUuid),
                cacheBytes = assetStore.cacheSizeBytes(),
            ),
        )
        /**
         * Second pass: every asset is looked up again right before activation, and its repository
         * row is refreshed. A file that vanished after the first pass stops the sync here rather
         * than activating an incomplete manifest.
         */
        manifest.assets.forEach { asset ->
            val existing = repository.cachedAsset(asset.sha256)
            val verified = assetStore.findVerified(asset, existing?.localPath.orEmpty())
                ?: error("Verified Asset disappeared before activation: ${asset.filename}")
            repository.upsertVerifiedAsset(asset, verified.absolutePath)
        }
        publish(
            SyncSnapshot(
                state = State.ACTIVATING,
                manifestVersion = manifest.manifestVersion,
                schemaVersion = manifest.schemaVersion,
                source = source,
                assetsRequired = manifest.assets.size,
                assetsCached = cachedAssets,
                assetsDownloaded = downloadedAssets,
                activeManifestVersion = repository.activeManifestVersion(credential.playerUuid),
                cacheBytes = assetStore.cacheSizeBytes(),
            ),
        )
        /**
         * Activation happens only after both passes succeed. The CLEANUP and READY snapshots after
         * it report the new version as active.
         */
        repository.activate(manifest)
        publish(
            SyncSnapshot(
                state = State.CLEANUP,
                manifestVersion = manifest.manifestVersion,
                schemaVersion = manifest.schemaVersion,
                source = source,
                assetsRequired = manifest.assets.size,
                assetsCached = cachedAssets,
                assetsDownloaded = downloadedAssets,
                activeManifestVersion = manifest.manifestVersion,
                cacheBytes = assetStore.cacheSizeBytes(),
            ),
        )
        /**
         * Pruning runs after activation so the new manifest's assets count among the protected
         * hashes.
         */
        cleanupUnusedAssets(credential)
        /**
         * Keeps HTML caches for the new and the previous manifest versions. Blank versions are
         * dropped, so on a first sync only the new version is kept.
         */
        htmlCache.cleanupKeepingManifests(setOf(manifest.manifestVersion, activeBefore).filter { it.isNotBlank() }.toSet())
        assetStore.clearTemps()
        return publishAndPersist(
            credential,
            SyncSnapshot(
                state = State.READY,
                manifestVersion = manifest.manifestVersion,
                schemaVersion = manifest.schemaVersion,
                source = source,
                assetsRequired = manifest.assets.size,
                assetsCached = cachedAssets,
                assetsDownloaded = downloadedAssets,
                activeManifestVersion = manifest.manifestVersion,
                cacheBytes = assetStore.cacheSizeBytes(),
                lastSyncAt = updatedAt,
            ),
        )
    }

    // Cheap offline restore. It uses findUsableFast, which the error text ties to byte size,
    // instead of full verification. Results are only published, never persisted.
    fun restoreLocalFast(credential: DeviceCredential, config: PlayerConfig): SyncSnapshot {
        if (config.slideshowId == null) {
            val snapshot = SyncSnapshot(
                state = State.UNASSIGNED,
                source = "cache-fast",
                cacheBytes = assetStore.cacheSizeBytes(),
                lastSyncAt = IsoTime.now(),
            )
            publish(snapshot)
            return snapshot
        }
        // When no active pointer exists, recoverActivePointer is tried before reporting ERROR.
        val active = repository.active(credential) ?: repository.recoverActivePointer(credential)
        if (active == null) {
            val snapshot = SyncSnapshot(
                state = State.ERROR,
                source = "cache-fast",
                assetsMissing = 1,
                cacheBytes = assetStore.cacheSizeBytes(),
                lastSyncAt = IsoTime.now(),
                lastError = "No activated local manifest is available for fast recovery.",
            )
            publish(snapshot)
            return snapshot
        }
        if (active.manifest.slideshowId != config.slideshowId) {
            val snapshot = SyncSnapshot(
                state = State.ERROR,
                manifestVersion = active.manifest.manifestVersion,
                source = "cache-fast",
                cacheBytes = assetStore.cacheSizeBytes(),
                lastSyncAt = IsoTime.now(),
                lastError = "Activated local manifest does not match cached Player Config assignment.",
            )
            publish(snapshot)
            return snapshot
        }
        val cachedAssets = active.manifest.assets.count { asset ->
            assetStore.findUsableFast(asset, repository.cachedAsset(asset.sha256)?.localPath.orEmpty()) != null
        }
        // Example: 4 assets with 3 usable gives missing 1, so the state is ERROR and the message
        // reports 1 asset.
        val missing = active.manifest.assets.size - cachedAssets
        val snapshot = SyncSnapshot(
            state = if (missing == 0) State.READY_OFFLINE else State.ERROR,
            manifestVersion = active.manifest.manifestVersion,
            schemaVersion = active.manifest.schemaVersion,
            source = "cache-fast",
            assetsRequired = active.manifest.assets.size,
            assetsCached = cachedAssets,
            assetsMissing = missing,
            activeManifestVersion = active.manifest.manifestVersion,
            cacheBytes = assetStore.cacheSizeBytes(),
            lastSyncAt = IsoTime.now(),
            lastError = if (missing == 0) "" else "$missing activated Asset(s) are missing or have the wrong byte size.",
        )
        publish(snapshot)
        return snapshot
    }

    // Same checks as restoreLocalFast but with findVerified for each asset and no pointer
    // recovery, and every outcome is persisted through publishAndPersist.
    fun restoreLocal(credential: DeviceCredential, config: PlayerConfig): SyncSnapshot {
        if (config.slideshowId == null) {
            return publishAndPersist(
                credential,
                SyncSnapshot(
                    state = State.UNASSIGNED,
                    source = "cache",
                    cacheBytes = assetStore.cacheSizeBytes(),
                    lastSyncAt = IsoTime.now(),
                ),
            )
        }
        val active = repository.active(credential)
        if (active == null) {
            return publishAndPersist(
                credential,
                SyncSnapshot(
                    state = State.ERROR,
                    source = "cache",
                    assetsMissing = 1,
                    cacheBytes = assetStore.cacheSizeBytes(),
                    lastSyncAt = IsoTime.now(),
                    lastError = "No active local manifest is available.",
                ),
            )
        }
        if (active.manifest.slideshowId != config.slideshowId) {
            return publishAndPersist(
                credential,
                SyncSnapshot(
                    state = State.ERROR,
                    manifestVersion = active.manifest.manifestVersion,
                    source = "cache",
                    cacheBytes = assetStore.cacheSizeBytes(),
                    lastSyncAt = IsoTime.now(),
                    lastError = "Active local manifest does not match cached Player Config assignment.",
                ),
            )
        }
        val cachedAssets = active.manifest.assets.count { asset ->
            assetStore.findVerified(asset, repository.cachedAsset(asset.sha256)?.localPath.orEmpty()) != null
        }
        val missing = active.manifest.assets.size - cachedAssets
        return publishAndPersist(
            credential,
            SyncSnapshot(
                state = if (missing == 0) State.READY_OFFLINE else State.ERROR,
                manifestVersion = active.manifest.manifestVersion,
                schemaVersion = active.manifest.schemaVersion,
                source = "cache",
                assetsRequired = active.manifest.assets.size,
                assetsCached = cachedAssets,
                assetsMissing = missing,
                activeManifestVersion = active.manifest.manifestVersion,
                cacheBytes = assetStore.cacheSizeBytes(),
                lastSyncAt = IsoTime.now(),
                lastError = if (missing == 0) "" else "$missing cached Asset(s) failed verification.",
            ),
        )
    }

    // Rebuilds a snapshot from the persisted row. schemaVersion, source, currentIndex and byte
    // progress are not stored, so they come back as defaults. The active version and cache size
    // are read live rather than from the row.
    fun snapshotFromStorage(playerUuid: String): SyncSnapshot {
        // With no stored row, only the current cache size is filled in.
        val row = repository.readSyncState(playerUuid) ?: return SyncSnapshot(cacheBytes = assetStore.cacheSizeBytes())
        return SyncSnapshot(
            state = State.entries.firstOrNull { it.wireValue == row.state } ?: State.NONE,
            manifestVersion = row.manifestVersion,
            assetsRequired = row.assetsRequired,
            assetsCached = row.assetsCached,
            assetsDownloaded = row.assetsDownloaded,
            assetsMissing = row.assetsMissing,
            currentFilename = row.currentFilename,
            activeManifestVersion = repository.activeManifestVersion(playerUuid),
            cacheBytes = assetStore.cacheSizeBytes(),
            lastSyncAt = row.lastSyncAt,
            lastError = row.lastError,
        )
    }

    // Downloads one asset into a temp file, verifies it, then commits it into the cache and
    // records its path. Throwing at any step leaves the asset uncommitted and ends the sync.
    private fun downloadAsset(
        credential: DeviceCredential,
        manifest: PlayerManifest,
        asset: ManifestAsset,
        index: Int,
        cachedCount: Int,
        downloadedCount: Int,
        source: String,
    ) {
        val free = assetStore.freeBytes()
        // Keep 256 MiB of headroom beyond the asset itself.
        val floor = asset.sizeBytes.coerceAtLeast(0) + AppConfig.RECOVERY_STORAGE_MIN_FREE_BYTES
        // When freeBytes reports 0 or less, the check is skipped and the download proceeds.
        if (free > 0 && free < floor) {
            error("Storage safety floor reached: ${asset.filename} needs ${asset.sizeBytes} bytes while only $free bytes are free. Active content is preserved.")
        }
        val temp = assetStore.tempFile(asset)
        // -1 marks that nothing has been published yet, so the first progress callback always
        // publishes.
        var lastPublished = -1L
        downloader.download(asset, temp) { progress ->
            // Publish the first update, the final one, and then at most once per MiB.
            if (lastPublished < 0 || progress.loaded >= progress.total || progress.loaded - lastPublished >= 1024 * 1024) {
                lastPublished = progress.loaded
                publish(
                    SyncSnapshot(
                        state = State.DOWNLOADING,
                        manifestVersion = manifest.manifestVersion,
                        schemaVersion = manifest.schemaVersion,
                        source = source,
                        assetsRequired = manifest.assets.size,
                        assetsCached = cachedCount,
                        assetsDownloaded = downloadedCount,
                        assetsMissing = (manifest.assets.size - cachedCount - downloadedCount).coerceAtLeast(1),
                        currentIndex = index + 1,
                        currentFilename = asset.filename,
                        currentBytes = progress.loaded,
                        currentTotalBytes = progress.total,
                        activeManifestVersion = repository.activeManifestVersion(credential.playerUuid),
                        cacheBytes = assetStore.cacheSizeBytes(),
                    ),
                )
            }
        }
        publish(
            SyncSnapshot(
                state = State.VERIFYING,
                manifestVersion = manifest.manifestVersion,
                schemaVersion = manifest.schemaVersion,
                source = source,
                assetsRequired = manifest.assets.size,
                assetsCached = cachedCount,
                assetsDownloaded = downloadedCount,
                currentIndex = index + 1,
                currentFilename = asset.filename,
                activeManifestVersion = repository.activeManifestVersion(credential.playerUuid),
                cacheBytes = assetStore.cacheSizeBytes(),
            ),
        )
        // Verification runs against the temp file, so a failed check never replaces a committed
        // asset.
        AssetVerifier.verify(asset, temp)
        val verified = assetStore.commitVerified(asset, temp)
        // The repository row points at the committed file's path returned by commitVerified, not
        // at the temp file.
        repository.upsertVerifiedAsset(asset, verified.absolutePath)
    }

    // Deletes cached assets whose hashes are no longer protected. A row is removed only when
    // removeAssetFile reports success, so a file that could not be deleted keeps its row. The row
    // list is then read again, and files on disk that no remaining row refers to are handed to
    // clearOrphanAssetFiles.
    private fun cleanupUnusedAssets(credential: DeviceCredential) {
        val protectedHashes = repository.protectedAssetHashes(credential)
        repository.allCachedAssets().forEach { asset ->
            if (asset.sha256 !in protectedHashes && assetStore.removeAssetFile(asset.localPath)) {
                repository.removeCachedAsset(asset.sha256)
            }
        }
        assetStore.clearOrphanAssetFiles(repository.allCachedAssets().map { it.localPath }.toSet())
    }

    // Writes the row first and then notifies the callback. Only the fields SyncStateEntity holds
    // survive, and a blank lastSyncAt is stored as the current time.
    private fun publishAndPersist(credential: DeviceCredential, value: SyncSnapshot): SyncSnapshot {
        repository.writeSyncState(
            SyncStateEntity(
                playerUuid = credential.playerUuid,
                state = value.state.wireValue,
                manifestVersion = value.manifestVersion,
                assetsRequired = value.assetsRequired,
                assetsCached = value.assetsCached,
                assetsDownloaded = value.assetsDownloaded,
                assetsMissing = value.assetsMissing,
                currentFilename = value.currentFilename,
                lastSyncAt = value.lastSyncAt.ifBlank { IsoTime.now() },
                lastError = value.lastError,
            ),
        )
        publish(value)
        return value
    }

    // Calls the callback directly, so a slow or throwing callback delays or aborts the sync step
    // that published.
    private fun publish(value: SyncSnapshot) = onSnapshot(value)
}
