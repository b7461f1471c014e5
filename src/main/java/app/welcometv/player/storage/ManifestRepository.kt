/*
 * Persists fetched player manifests, with their asset and slide rows, in the local database, and
 * tracks which version is active for each player. A manifest is stored with saveCandidate and only
 * becomes current once activate marks it and moves the per-player pointer. Reads never use the
 * child rows for playback. They re-parse each row's stored raw JSON against the credential and
 * skip rows that fail. A verified asset cache keyed by sha256 and a per-player sync state row are
 * kept alongside. protectedAssetHashes joins the two by listing the hashes of the active and
 * previous activated versions.
 */
package app.welcometv.player.storage

import android.content.Context

import app.welcometv.player.core.DeviceCredential
import app.welcometv.player.core.ManifestAsset
import app.welcometv.player.core.PlayerManifest
import app.welcometv.player.core.ProtocolParser
import app.welcometv.player.storage.db.ActiveManifestEntity
import app.welcometv.player.storage.db.AssetCacheEntity
import app.welcometv.player.storage.db.ManifestAssetEntity
import app.welcometv.player.storage.db.ManifestEntity
import app.welcometv.player.storage.db.ManifestItemEntity
import app.welcometv.player.storage.db.SyncStateEntity
import app.welcometv.player.storage.db.WtvDatabase
import app.welcometv.player.util.IsoTime

import org.json.JSONObject

class ManifestRepository(context: Context) {
    private val database = WtvDatabase.get(context)
    private val dao = database.cacheDao()

    data class CachedManifest(
        val manifest: PlayerManifest,
        val etag: String,
        val fetchedAt: String,
    )

    /**
     * Returns whichever row the dao's latestManifest picks for this player and device, or null
     * when there is none or its JSON no longer parses.
     */
    fun latest(credential: DeviceCredential): CachedManifest? =
        dao.latestManifest(credential.playerUuid, credential.coreDeviceUuid)?.let { parseCached(it, credential) }

    /**
     * The active pointer is looked up by player alone, so a row stored under a different device
     * uuid is rejected rather than returned for this credential.
     */
    fun active(credential: DeviceCredential): CachedManifest? {
        val pointer = dao.activeManifest(credential.playerUuid) ?: return null
        if (pointer.deviceUuid != credential.coreDeviceUuid) return null
        return parseCached(pointer, credential)
    }

    /**
     * Takes the first activated row, in the dao's order, that still parses. The sequence is lazy,
     * so parsing stops at the first success and broken rows further down are never touched.
     */
    fun bestActivated(credential: DeviceCredential): CachedManifest? =
        dao.activatedManifests(credential.playerUuid, credential.coreDeviceUuid)
            .asSequence()
            .mapNotNull { parseCached(it, credential) }
            .firstOrNull()

    /**
     * Falls back to the best activated manifest when no valid pointer exists and re-activates it.
     * That rewrites its activation time and the pointer, so the next active() call finds it
     * directly.
     */
    fun recoverActivePointer(credential: DeviceCredential): CachedManifest? {
        active(credential)?.let { return it }
        val best = bestActivated(credential) ?: return null
        activate(best.manifest)
        return best
    }

    /**
     * Same walk as bestActivated but skips the row whose version equals the current pointer's,
     * giving the fallback one step behind the active manifest.
     */
    fun previousActivated(credential: DeviceCredential): CachedManifest? {
        val activeVersion = activeManifestVersion(credential.playerUuid)
        return dao.activatedManifests(credential.playerUuid, credential.coreDeviceUuid)
            .asSequence()
            .filterNot { it.manifestVersion == activeVersion }
            .mapNotNull { parseCached(it, credential) }
            .firstOrNull()
    }

    /**
     * Unlike previousActivated this does not parse rawJson, so it can name a version whose JSON
     * would fail to parse. It returns an empty string when no other activated version exists.
     */
    fun previousActivatedManifestVersion(credential: DeviceCredential): String {
        val activeVersion = activeManifestVersion(credential.playerUuid)
        return dao.activatedManifests(credential.playerUuid, credential.coreDeviceUuid)
            .firstOrNull { it.manifestVersion != activeVersion }
            ?.manifestVersion
            .orEmpty()
    }

    /**
     * The insertion-ordered set keeps at most the active and previous versions, skipping blank
     * ones. Hashes shared by both versions collapse into one entry through toSet.
     */
    fun protectedAssetHashes(credential: DeviceCredential): Set<String> {
        val versions = linkedSetOf<String>()
        activeManifestVersion(credential.playerUuid).takeIf { it.isNotBlank() }?.let(versions::add)
        previousActivatedManifestVersion(credential).takeIf { it.isNotBlank() }?.let(versions::add)
        return versions
            .flatMap { version -> dao.manifestAssets(version).map { it.sha256 } }
            .toSet()
    }

    /**
     * Stores the manifest without activating it. The whole write runs in one transaction, so the
     * manifest row and its asset and item rows land together or not at all.
     */
    fun saveCandidate(manifest: PlayerManifest, credential: DeviceCredential, etag: String, fetchedAt: String) {
        database.runInTransaction {
            dao.upsertManifest(
                ManifestEntity(
                    manifestVersion = manifest.manifestVersion,
                    schemaVersion = manifest.schemaVersion,
                    playerUuid = manifest.playerUuid,
                    deviceUuid = credential.coreDeviceUuid,
                    slideshowId = manifest.slideshowId,
                    etag = etag.ifBlank { "\"${manifest.manifestVersion}\"" },
                    rawJson = manifest.rawJson,
                    fetchedAt = fetchedAt,
                ),
            )
            // Clearing the child rows first means re-saving a version with fewer assets or slides
            // leaves no stale rows from the earlier save.
            dao.deleteManifestAssets(manifest.manifestVersion)
            dao.deleteManifestItems(manifest.manifestVersion)
            dao.upsertManifestAssets(
                manifest.assets.map {
                    ManifestAssetEntity(
                        manifestVersion = manifest.manifestVersion,
                        assetId = it.assetId,
                        sha256 = it.sha256,
                        filename = it.filename,
                        mediaType = it.mediaType,
                        mimeType = it.mimeType,
                        sizeBytes = it.sizeBytes,
                        url = it.url,
                    )
                },
            )
            dao.upsertManifestItems(
                manifest.slides.map {
                    ManifestItemEntity(
                        manifestVersion = manifest.manifestVersion,
                        position = it.position,
                        slideId = it.slideId,
                        type = it.type,
                        assetId = it.assetId,
                        durationMode = it.durationMode,
                        durationMs = it.durationMs,
                        loop = it.loop,
                        useMediaAudio = it.useMediaAudio,
                        htmlKey = it.htmlKey,
                        validFrom = it.validFrom,
                        validUntil = it.validUntil,
                    )
                },
            )
        }
    }

    /**
     * One timestamp serves both the activated mark and the pointer so they agree. The transaction
     * keeps the mark and the pointer from diverging if one write fails.
     */
    fun activate(manifest: PlayerManifest) {
        val now = IsoTime.now()
        database.runInTransaction {
            dao.markManifestActivated(manifest.manifestVersion, now)
            dao.upsertActiveManifest(
                ActiveManifestEntity(
                    playerUuid = manifest.playerUuid,
                    manifestVersion = manifest.manifestVersion,
                    activatedAt = now,
                ),
            )
        }
    }

    /**
     * Only the pointer is removed. Activated rows stay, so recoverActivePointer can later restore
     * one.
     */
    fun clearActive(playerUuid: String) {
        database.runInTransaction {
            dao.clearActiveManifest(playerUuid)
        }
    }

    fun activeManifestVersion(playerUuid: String): String =
        dao.activePointer(playerUuid)?.manifestVersion.orEmpty()

    /**
     * Covers only the active version; protectedAssetHashes also includes the previous activated
     * one.
     */
    fun activeAssetHashes(playerUuid: String): Set<String> {
        val active = dao.activePointer(playerUuid)?.manifestVersion ?: return emptySet()
        return dao.manifestAssets(active).map { it.sha256 }.toSet()
    }

    /**
     * A freshly verified file counts as just used, so verifiedAt and lastUsedAt share the same
     * instant.
     */
    fun upsertVerifiedAsset(asset: ManifestAsset, localPath: String) {
        val now = IsoTime.now()
        dao.upsertAssetCache(
            AssetCacheEntity(
                sha256 = asset.sha256,
                filename = asset.filename,
                mediaType = asset.mediaType,
                mimeType = asset.mimeType,
                sizeBytes = asset.sizeBytes,
                localPath = localPath,
                verifiedAt = now,
                lastUsedAt = now,
            ),
        )
    }

    fun cachedAsset(sha256: String): AssetCacheEntity? = dao.cachedAsset(sha256)

    fun allCachedAssets(): List<AssetCacheEntity> = dao.allCachedAssets()

    fun removeCachedAsset(sha256: String) {
        dao.deleteAssetCache(sha256)
    }

    fun writeSyncState(state: SyncStateEntity) {
        dao.upsertSyncState(state)
    }

    fun readSyncState(playerUuid: String): SyncStateEntity? = dao.syncState(playerUuid)

    // Rows whose stored JSON no longer parses are treated as absent.
    private fun parseCached(entity: ManifestEntity, credential: DeviceCredential): CachedManifest? =
        runCatching {
            // Both the JSONObject constructor and the parser may throw, and runCatching turns any
            // such failure into null.
            CachedManifest(
                manifest = ProtocolParser.playerManifest(JSONObject(entity.rawJson), credential),
                etag = entity.etag,
                fetchedAt = entity.fetchedAt,
            )
        }.getOrNull()
}
