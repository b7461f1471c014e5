/*
 * Keeps the on-device media cache in line with the manifest records and above a free-space floor.
 * Startup sanitation, an audit of the active manifest's Assets and a storage-pressure cleanup all
 * use the same credential, manifest, Asset and HTML stores, and each returns through
 * currentResult. currentResult adds the live cache, free and total byte counts to the figures of
 * that run. Without a stored credential, no step that depends on the active manifest's Assets
 * runs. The audit may reactivate the previous manifest, and the cleanup drops a cache record only
 * when its file removal succeeds.
 */
package app.welcometv.player.recovery

import android.content.Context
import app.welcometv.player.playback.html.HtmlCacheRepository
import app.welcometv.player.provisioning.CredentialStore
import app.welcometv.player.storage.AssetStore
import app.welcometv.player.storage.ManifestRepository
import app.welcometv.player.config.AppConfig
import app.welcometv.player.util.IsoTime

class StorageHealthManager(context: Context) {
    private val appContext = context.applicationContext
    private val credentials = CredentialStore(appContext)
    private val repository = ManifestRepository(appContext)
    private val assets = AssetStore(appContext)
    private val html = HtmlCacheRepository(appContext)

    /**
     * Snapshot returned by every operation: counts default to zero and strings to empty when a run
     * does not set them.
     */
    data class Result(
        val corruptAssets: Int = 0,
        val tempFilesRemoved: Int = 0,
        val orphanFilesRemoved: Int = 0,
        val cacheBytes: Long = 0,
        val freeBytes: Long = 0,
        val totalBytes: Long = 0,
        val activeManifestVersion: String = "",
        val rollbackManifestVersion: String = "",
        val pointerRecovered: Boolean = false,
        val storageCleaned: Boolean = false,
        val lastAuditAt: String = "",
        val message: String = "",
    )

    fun startupSanitize(): Result {
        val temps = assets.clearTemps()
        // Known paths are gathered after temps are cleared, and any Asset file whose path is not a
        // recorded localPath goes to clearOrphanAssetFiles with its default second argument.
        val knownPaths = repository.allCachedAssets().map { it.localPath }.toSet()
        val orphans = assets.clearOrphanAssetFiles(knownPaths)
        val credential = credentials.read()
        // The pointer is checked before recoverActivePointer runs, so pointerRecovered is true
        // only when there was no active manifest and recovery produced one; if a pointer already
        // existed, a non-null recovery still gives false.
        val hadActivePointer = credential?.let { repository.active(it) } != null
        val recoveredPointer = credential?.let { repository.recoverActivePointer(it) }
        val pointerRecovered = !hadActivePointer && recoveredPointer != null
        // The version prefers the recovered manifest, then the repository's recorded version, and
        // falls back to an empty string.
        val activeVersion = recoveredPointer?.manifest?.manifestVersion
            ?: credential?.let { repository.activeManifestVersion(it.playerUuid) }
            ?: ""
        return currentResult(
            tempFilesRemoved = temps.filesRemoved,
            orphanFilesRemoved = orphans.filesRemoved,
            activeManifestVersion = activeVersion,
            pointerRecovered = pointerRecovered,
            message = buildString {
                append("Startup cache sanitation complete")
                if (temps.filesRemoved > 0) append("; removed ${temps.filesRemoved} partial download(s)")
                if (orphans.filesRemoved > 0) append("; removed ${orphans.filesRemoved} orphan Asset file(s)")
                if (pointerRecovered) append("; repaired active manifest pointer")
                append('.')
            },
        )
    }

    fun auditActive(): Result {
        val credential = credentials.read()
            ?: return currentResult(message = "No Device credential; cache audit skipped.")
        // A missing pointer is recovered before auditing; only this early exit and the full audit
        // set lastAuditAt, while the no-credential exit leaves it empty.
        val active = repository.active(credential)
            ?: repository.recoverActivePointer(credential)
            ?: return currentResult(
                message = "No activated manifest available to audit.",
                lastAuditAt = IsoTime.now(),
            )
        var corrupt = 0
        var rollbackVersion = ""
        active.manifest.assets.forEach { ref ->
            val cached = repository.cachedAsset(ref.sha256)
            // A null file counts as corrupt; a verified file has its record rewritten with that
            // file's absolute path.
            val file = assets.findVerified(ref, cached?.localPath.orEmpty())
            if (file == null) {
                corrupt++
                cached?.localPath?.takeIf { it.isNotBlank() }?.let(assets::removeAssetFile)
                repository.removeCachedAsset(ref.sha256)
            } else {
                repository.upsertVerifiedAsset(ref, file.absolutePath)
            }
        }
        if (corrupt > 0) {
            val previous = repository.previousActivated(credential)
            // Rollback needs every Asset of the previous manifest to verify. For example, with 2
            // corrupt Assets and one unverifiable Asset in the previous manifest, rollbackVersion
            // stays empty and the resync message is chosen.
            if (previous != null && previous.manifest.assets.all { ref ->
                    assets.findVerified(ref, repository.cachedAsset(ref.sha256)?.localPath.orEmpty()) != null
                }
            ) {
                repository.activate(previous.manifest)
                rollbackVersion = previous.manifest.manifestVersion
            }
        }
        return currentResult(
            corruptAssets = corrupt,
            rollbackManifestVersion = rollbackVersion,
            activeManifestVersion = repository.activeManifestVersion(credential.playerUuid),
            lastAuditAt = IsoTime.now(),
            message = when {
                corrupt == 0 -> "Deferred full SHA-256 audit passed for active media Assets."
                rollbackVersion.isNotBlank() -> "$corrupt active Asset(s) failed integrity; rolled back to previous-good manifest $rollbackVersion."
                else -> "$corrupt active Asset(s) failed integrity; bad cache entries removed and online resync is required."
            },
        )
    }

    fun enforceStoragePolicy(): Result {
        // Below the floor, cleanup runs in stages and each stage removes more than the one before
        // it.
        if (assets.freeBytes() >= MIN_FREE_BYTES) {
            return currentResult(message = "Storage pressure is within policy.")
        }
        val credential = credentials.read()
        var orphansRemoved = 0
        var removedAssets = false
        val temps = assets.clearTemps()
        removedAssets = removedAssets || temps.filesRemoved > 0

        // First remove cached Assets outside the protected hash set.
        if (credential != null) {
            // Both the active and the previous manifests are kept in the HTML cache at this stage,
            // with blank versions filtered out.
            val protected = repository.protectedAssetHashes(credential)
            repository.allCachedAssets().forEach { cached ->
                if (cached.sha256 !in protected && assets.removeAssetFile(cached.localPath)) {
                    repository.removeCachedAsset(cached.sha256)
                    removedAssets = true
                }
            }
            val protectedVersions = setOf(
                repository.activeManifestVersion(credential.playerUuid),
                repository.previousActivatedManifestVersion(credential),
            ).filter { it.isNotBlank() }.toSet()
            html.cleanupKeepingManifests(protectedVersions)
        }
        // The second argument 0L is passed in both of this method's orphan passes, unlike the
        // startup pass. Orphans are measured against the records left after deletions.
        val orphan = assets.clearOrphanAssetFiles(repository.allCachedAssets().map { it.localPath }.toSet(), 0L)
        orphansRemoved += orphan.filesRemoved
        removedAssets = removedAssets || orphan.filesRemoved > 0

        // If pressure persists, purge every cached Asset not used by the active manifest.
        if (assets.freeBytes() < MIN_FREE_BYTES && credential != null) {
            val activeHashes = repository.activeAssetHashes(credential.playerUuid)
            repository.allCachedAssets().forEach { cached ->
                if (cached.sha256 !in activeHashes && assets.removeAssetFile(cached.localPath)) {
                    repository.removeCachedAsset(cached.sha256)
                    removedAssets = true
                }
            }
            html.cleanupKeepingManifests(setOf(repository.activeManifestVersion(credential.playerUuid)).filter { it.isNotBlank() }.toSet())
        }
        // Final orphan pass picks up files whose records the second stage dropped but whose files
        // were not matched earlier.
        val finalOrphans = assets.clearOrphanAssetFiles(repository.allCachedAssets().map { it.localPath }.toSet(), 0L)
        orphansRemoved += finalOrphans.filesRemoved
        removedAssets = removedAssets || finalOrphans.filesRemoved > 0
        return currentResult(
            tempFilesRemoved = temps.filesRemoved,
            orphanFilesRemoved = orphansRemoved,
            storageCleaned = removedAssets,
            activeManifestVersion = credential?.let { repository.activeManifestVersion(it.playerUuid) }.orEmpty(),
            message = if (assets.freeBytes() >= MIN_FREE_BYTES) {
                "Storage pressure cleanup completed; active content preserved."
            } else {
                "Storage remains below safety floor after cleanup; new sync should wait while active content is preserved."
            },
        )
    }

    /**
     * Byte counts are sampled at call time, so they include every change made before the return.
     */
    fun currentResult(
        corruptAssets: Int = 0,
        tempFilesRemoved: Int = 0,
        orphanFilesRemoved: Int = 0,
        activeManifestVersion: String = "",
        rollbackManifestVersion: String = "",
        pointerRecovered: Boolean = false,
        storageCleaned: Boolean = false,
        lastAuditAt: String = "",
        message: String = "",
    ) = Result(
        corruptAssets = corruptAssets,
        tempFilesRemoved = tempFilesRemoved,
        orphanFilesRemoved = orphanFilesRemoved,
        cacheBytes = assets.cacheSizeBytes(),
        freeBytes = assets.freeBytes(),
        totalBytes = assets.totalBytes(),
        activeManifestVersion = activeManifestVersion,
        rollbackManifestVersion = rollbackManifestVersion,
        pointerRecovered = pointerRecovered,
        storageCleaned = storageCleaned,
        lastAuditAt = lastAuditAt,
        message = message,
    )

    private companion object {
        // Free-space floor: 256 MiB.
        const val MIN_FREE_BYTES = AppConfig.RECOVERY_STORAGE_MIN_FREE_BYTES
    }
}
