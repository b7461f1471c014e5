/*
 * Caches HTML documents and the files they load. The document text and its metadata live in
 * database rows, keyed by a SHA-256 of slide identity and source URL. Each fetched resource is
 * stored as a file under filesDir/wtv/html/resources, with a row that records its path and size.
 * saveDocument writes the snapshot first, saveResource stores each fetched resource, and
 * markCapture then records the outcome and the resource count. isComplete and cachedFile check
 * that rows and files still agree, and cleanup deletes files before their rows.
 */
package app.welcometv.player.playback.html

import android.content.Context
import app.welcometv.player.config.AppConfig
import app.welcometv.player.storage.db.CacheDao
import app.welcometv.player.storage.db.HtmlResourceEntity
import app.welcometv.player.storage.db.HtmlSnapshotEntity
import app.welcometv.player.storage.db.WtvDatabase
import app.welcometv.player.util.IsoTime
import java.io.File
import java.security.MessageDigest
import java.util.Locale

class HtmlCacheRepository(context: Context) {
    private val dao: CacheDao = WtvDatabase.get(context).cacheDao()
    private val root: File = File(File(context.filesDir, "wtv"), "html").apply { mkdirs() }
    /**
     * All resource files sit flat in this one directory; their names are hashes, so any URL
     * becomes a fixed-length name.
     */
    private val resourceRoot: File = File(root, "resources").apply { mkdirs() }

    fun snapshot(key: String): HtmlSnapshotEntity? = dao.htmlSnapshot(key)

    fun resource(key: String, url: String): HtmlResourceEntity? = dao.htmlResource(key, url)

    fun resources(key: String): List<HtmlResourceEntity> = dao.htmlResources(key)

    /**
     * Joining with a pipe before hashing gives a 64-character hex key, and the same slide and URL
     * always give the same key.
     */
    fun snapshotKey(slideIdentity: String, sourceUrl: String): String = sha256("$slideIdentity|$sourceUrl")

    fun contentHash(html: String): String = sha256(html)

    fun saveDocument(key: String, manifestVersion: String, slideId: Long, htmlKey: String, label: String, sourceUrl: String, baseUrl: String, html: String, existing: HtmlSnapshotEntity?): HtmlSnapshotEntity {
        val now = IsoTime.now()
        val hash = contentHash(html)
        // A changed content hash means the stored resources belong to another document, so their
        // files and rows are dropped before the snapshot is replaced.
        if (existing != null && existing.contentHash != hash) clearResources(key)
        // If the hash is unchanged, state, counts and last success carry over; otherwise the
        // snapshot starts PARTIAL with zero counts. storedAt keeps the first non-blank write time,
        // and lastError is cleared.
        val snapshot = HtmlSnapshotEntity(
            key,
            manifestVersion,
            slideId,
            htmlKey,
            label,
            sourceUrl,
            baseUrl,
            hash,
            html,
            if (existing?.contentHash == hash) existing.cacheState else "PARTIAL",
            if (existing?.contentHash == hash) existing.resourceCount else 0,
            if (existing?.contentHash == hash) existing.resourceFailureCount else 0,
            existing?.storedAt?.takeIf { it.isNotBlank() } ?: now,
            now,
            if (existing?.contentHash == hash) existing.lastSuccessAt else "",
            "",
        )
        dao.upsertHtmlSnapshot(snapshot); return snapshot
    }

    fun markCapture(key: String, ready: Boolean, failures: Int, error: String = "") {
        // Nothing happens if no snapshot exists for the key.
        val current = dao.htmlSnapshot(key) ?: return
        val now = IsoTime.now()
        // resourceCount is counted from the rows present now rather than passed in. lastSuccessAt
        // only moves when ready is true.
        dao.upsertHtmlSnapshot(current.copy(cacheState = if (ready) "READY" else "PARTIAL", resourceCount = dao.htmlResources(key).size, resourceFailureCount = failures, updatedAt = now, lastSuccessAt = if (ready) now else current.lastSuccessAt, lastError = error))
    }

    fun saveResource(key: String, url: String, bytes: ByteArray, mimeType: String, encoding: String, etag: String, lastModified: String): HtmlResourceEntity {
        val file = File(resourceRoot, "${sha256("$key|$url")}.bin"); val part = File(resourceRoot, "${file.name}.part")
        // Bytes go to a .part file that is then renamed over the final name, so the .bin path
        // never holds a half-written file. If the rename fails, check throws and no row is
        // written.
        part.writeBytes(bytes); if (file.exists()) file.delete(); check(part.renameTo(file)) { "Unable to commit HTML resource cache file." }
        // A blank MIME type is guessed from the URL's extension, and a blank encoding becomes
        // UTF-8.
        val entity = HtmlResourceEntity(key, url, mimeType.ifBlank { guessMime(url) }, encoding.ifBlank { "UTF-8" }, file.absolutePath, bytes.size.toLong(), IsoTime.now(), etag, lastModified)
        dao.upsertHtmlResource(entity); return entity
    }

    /**
     * This returns null when there is no row, the file is missing, or its length differs from the
     * recorded size.
     */
    fun cachedFile(entity: HtmlResourceEntity?): File? = entity?.let { cached -> File(cached.localPath).takeIf { it.isFile && it.length() == cached.sizeBytes } }

    fun isComplete(snapshot: HtmlSnapshotEntity): Boolean {
        if (snapshot.cacheState != "READY") return false
        val resources = dao.htmlResources(snapshot.snapshotKey)
        // The row count must equal the count that markCapture recorded, so a row added or removed
        // since then counts as incomplete.
        return resources.size == snapshot.resourceCount && resources.all { cachedFile(it) != null }
    }

    fun resourceIsFresh(entity: HtmlResourceEntity, nowMs: Long = System.currentTimeMillis()): Boolean {
        // A parsed time of zero or less counts as stale. If the limit were 3600 seconds, a
        // resource cached 3,600,000 ms ago is still fresh, and one ms later it is not.
        val then = IsoTime.parseMillis(entity.cachedAt); return then > 0L && nowMs - then <= AppConfig.HTML_RESOURCE_MAX_AGE_SECONDS * 1_000L
    }

    fun cleanupKeepingManifests(keepManifestVersions: Set<String>) {
        // File deletion errors are swallowed so that one failure does not stop the sweep.
        dao.allHtmlSnapshots().filterNot { it.manifestVersion in keepManifestVersions }.forEach { snapshot ->
            dao.htmlResources(snapshot.snapshotKey).forEach { runCatching { File(it.localPath).delete() } }
            dao.deleteHtmlResources(snapshot.snapshotKey); dao.deleteHtmlSnapshot(snapshot.snapshotKey)
        }
        dao.deleteOrphanHtmlResources()
    }

    fun clearResources(key: String) { dao.htmlResources(key).forEach { runCatching { File(it.localPath).delete() } }; dao.deleteHtmlResources(key) }

    /**
     * The query string is cut off and the text after the last dot is lowercased. For example,
     * a.CSS?v=2 gives css and then text/css; a URL with no dot falls through to octet-stream.
     */
    private fun guessMime(url: String): String = when (url.substringBefore('?').substringAfterLast('.', "").lowercase(Locale.ROOT)) {
        "css" -> "text/css"; "js" -> "application/javascript"; "json" -> "application/json"
        "svg" -> "image/svg+xml"; "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"
        "gif" -> "image/gif"; "webp" -> "image/webp"; "woff" -> "font/woff"; "woff2" -> "font/woff2"
        "ttf" -> "font/ttf"; "otf" -> "font/otf"; else -> "application/octet-stream"
    }

    /**
     * Each digest byte becomes two lowercase hex digits.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
