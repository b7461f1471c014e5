/*
 * Keeps a disk cache of manifest assets under the app's files directory, where each file is named
 * by the asset's SHA-256 plus an extension. Downloads first land as .part files in the temp
 * directory. commitVerified checks a download with AssetVerifier, moves it into the assets
 * directory and checks it again. Lookups try a preferred path, then the usual name, then any file
 * with the same hash prefix, using either full verification or a size-only check. The cleanup
 * methods delete files and report how many were removed and how many bytes they held.
 */
package app.welcometv.player.storage

import android.content.Context
import android.os.StatFs
import app.welcometv.player.config.AppConfig
import app.welcometv.player.core.ManifestAsset
import app.welcometv.player.sync.AssetVerifier
import java.io.File
import java.util.Locale

class AssetStore(context: Context) {
    private val root = File(context.filesDir, "wtv")
    private val assetsDir = File(root, "assets")
    private val tempDir = File(root, "temp")
    private val htmlDir = File(root, "html")

    data class CleanupResult(
        val filesRemoved: Int = 0,
        val bytesRemoved: Long = 0,
    )

    /**
     * Running initialize here means the constructor throws if any cache directory cannot be
     * created.
     */
    init {
        initialize()
    }

    fun initialize() {
        listOf(root, assetsDir, tempDir, htmlDir).forEach { directory ->
            if (!directory.exists() && !directory.mkdirs()) {
                throw IllegalArgumentException("Unable to create cache directory ${directory.absolutePath}.",)
            }
        }
    }

    fun tempFile(asset: ManifestAsset): File = File(tempDir, "${asset.sha256}.part")

    fun finalFile(asset: ManifestAsset): File = File(assetsDir, "${asset.sha256}${safeExtension(asset)}")

    fun findVerified(
        asset: ManifestAsset,
        preferredPath: String = "",
    ): File? {
        // Any exception from AssetVerifier.verify counts as a mismatch, so the search moves on to
        // the next candidate.
        return candidates(asset, preferredPath).firstOrNull { file ->
            runCatching {
                AssetVerifier.verify(asset, file)
                true
            }.getOrDefault(false)
        }
    }

    /** Fast cache check: exists and exact size only (no SHA-256 read). */
    fun findUsableFast(
        asset: ManifestAsset,
        preferredPath: String = "",
    ): File? =
        candidates(asset, preferredPath).firstOrNull { file ->
            file.isFile && file.length() == asset.sizeBytes
        }

    fun commitVerified(
        asset: ManifestAsset,
        temp: File,
    ): File {
        AssetVerifier.verify(asset, temp)
        val finalFile = finalFile(asset)
        // The existing file is cleared so the rename can take its place, but not when temp already
        // is that file, which would delete the data itself.
        if (finalFile.exists() && finalFile.absolutePath != temp.absolutePath) {
            finalFile.delete()
        }
        // When the rename fails, the bytes are copied instead and the temp file is then removed.
        if (!temp.renameTo(finalFile)) {
            temp.inputStream().use { input ->
                finalFile.outputStream().use { output ->
                    input.copyTo(output)
                    output.flush()
                }
            }
            temp.delete()
        }
        // Checking again confirms that the rename or copy produced a matching file.
        AssetVerifier.verify(asset, finalFile)
        return finalFile
    }

    /** Best-effort remove of one cached file path. */
    fun removeAssetFile(path: String): Boolean =
        runCatching {
            val file = File(path)
            // A path that is already gone counts as removed.
            !file.exists() || file.delete()
        }.getOrDefault(false)

    fun cacheSizeBytes(): Long = root.walkTopDown().filter(File::isFile).map(File::length).sum()

    /**
     * Reports 0 when StatFs fails, so callers see no free space rather than an error.
     */
    fun freeBytes(): Long = runCatching { StatFs(root.absolutePath).availableBytes }.getOrDefault(0)

    fun totalBytes(): Long = runCatching { StatFs(root.absolutePath).totalBytes }.getOrDefault(0)

    fun clearTemps(): CleanupResult = cleanupFiles(tempDir.listFiles()?.filter(File::isFile).orEmpty())

    /**
     * Stale temps are .part downloads older than [maxAgeMs] (default 1h).
     */
    fun clearStaleTemps(
        maxAgeMs: Long = AppConfig.RECOVERY_TEMP_MAX_AGE_MS,
        nowMs: Long = System.currentTimeMillis(),
    ): CleanupResult =
        cleanupFiles(
            tempDir.listFiles()?.filter { file ->
                file.isFile && nowMs - file.lastModified() >= maxAgeMs
            }.orEmpty(),
        )

    /**
     * Remove final assets not referenced by [knownPaths] and older than [minAgeMs].
     */
    fun clearOrphanAssetFiles(
        knownPaths: Set<String>,
        minAgeMs: Long = AppConfig.RECOVERY_ORPHAN_FILE_MIN_AGE_MS,
    ): CleanupResult {
        val nowMs = System.currentTimeMillis()
        val known =
            knownPaths.map { path -> File(path).absolutePath }.toHashSet()
        return cleanupFiles(
            assetsDir.listFiles()?.filter { file ->
                file.isFile &&
                    file.absolutePath !in known &&
                    nowMs - file.lastModified() >= minAgeMs
            }.orEmpty(),
        )
    }

    fun rootPath(): String = root.absolutePath

    /**
     * The linked set keeps the lookup order and drops a preferredPath that is the same file as
     * finalFile.
     */
    private fun candidates(
        asset: ManifestAsset,
        preferredPath: String,
    ): LinkedHashSet<File> =
        linkedSetOf<File>().apply {
            if (preferredPath.isNotBlank()) add(File(preferredPath))
            add(finalFile(asset))
            // This also finds files with the same hash but a different extension, such as abc.bin
            // when the usual name is abc.mp4.
            assetsDir.listFiles()
                ?.filter { file -> file.isFile && file.name.startsWith("${asset.sha256}.") }
                ?.forEach(::add)
        }

    private fun cleanupFiles(files: List<File>): CleanupResult {
        var count = 0
        var bytes = 0L
        files.forEach { file ->
            val size = file.length()
            // The size is read before deleting. A file that vanished in the meantime still counts,
            // with the length read beforehand (0 if it was already gone).
            if (runCatching { !file.exists() || file.delete() }.getOrDefault(false)) {
                count += 1
                bytes += size
            }
        }
        return CleanupResult(count, bytes)
    }

    private fun safeExtension(asset: ManifestAsset): String {
        // A filename extension is used only if it is 1–8 lowercase letters or digits: "Clip.MP4"
        // gives ".mp4", while "noext" fails the check and falls through to the MIME type.
        asset.filename.substringAfterLast('.', "")
            .lowercase(Locale.ROOT)
            .takeIf { it.matches(Regex("^[a-z0-9]{1,8}$")) }
            ?.let { return ".$it" }
        return when (asset.mimeType.lowercase(Locale.ROOT)) {
            "video/mp4" -> ".mp4"
            "audio/mp4" -> ".m4a"
            "audio/mpeg" -> ".mp3"
            "image/jpeg" -> ".jpg"
            "image/png" -> ".png"
            "image/webp" -> ".webp"
            else -> ".bin"
        }
    }
}
