/*
 * Streams an asset's URL into a target file and sorts failures by cause. Any old file at the
 * target is removed first. After a 2xx response, the body is copied in 64 KiB chunks, and the
 * caller's callback gets the running byte count after each chunk. Connection, status and transfer
 * errors become CoreNetworkException. Write errors that look like a full disk become
 * AssetStorageException, and the partial file is deleted. The connection is closed in every
 * outcome.
 */
package app.welcometv.player.sync

import app.welcometv.player.config.AppConfig
import app.welcometv.player.core.CoreNetworkException
import app.welcometv.player.core.ManifestAsset

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class AssetDownloader {
  data class Progress(val loaded: Long, val total: Long)

  fun download(
    asset: ManifestAsset,
    target: File,
    onProgress: (Progress) -> Unit = {}
  ) {
    target.parentFile?.mkdirs()
    // Clears the earlier copy so a failed request does not leave stale content under the target
    // name.
    if (target.exists()) target.delete()
    val connection = try {
      (URL(asset.url).openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        connectTimeout = AppConfig.ASSET_DOWNLOAD_TIMEOUT_MS
        readTimeout = AppConfig.ASSET_DOWNLOAD_TIMEOUT_MS
        useCaches = false
        instanceFollowRedirects = true
          setRequestProperty("Accept", "*/*")
          setRequestProperty("User-Agent", "WelcomeTV-Android/${AppConfig.appVersion}")
        }
          } catch (error: IOException) {
            throw CoreNetworkException(error.message ?: "Asset connection failed.", error)
          }

          try {
            val code = try {
              // Reading responseCode sends the request, so an IOException here means the server
              // never answered.
              connection.responseCode
            } catch (error: IOException) {
              throw CoreNetworkException(error.message ?: "Asset server did not respond.", error)
            }
            if (code !in 200..299) {
              throw CoreNetworkException("Asset download failed with HTTP $code: ${asset.filename}")
            }
      // A missing Content-Length reads as -1, so the manifest size is used instead; a header of
      // 2048 gives a total of 2048, and no header gives asset.sizeBytes.
      val total = connection.contentLengthLong.takeIf { it > 0 } ?: asset.sizeBytes
      try {
        connection.inputStream.use { input ->
          FileOutputStream(target).buffered().use { output ->
            val buffer = ByteArray(64 * 1024)
            var loaded = 0L
            while (true) {
              val read = input.read(buffer)
              if (read <= 0) break
              output.write(buffer, 0, read)
              loaded += read
              // The callback runs on this thread once per chunk with the cumulative count, so a
              // slow callback slows the download.
              onProgress(Progress(loaded, total))
            }
            output.flush()
          }
        }
      } catch (error: IOException) {
        // Removes the partial file before the failure is classified, so neither error path leaves
        // a truncated asset behind.
        target.delete()
        val message = error.message.orEmpty()
        // A failure counts as a storage problem when the error mentions disk space
        // or fewer than 8 MiB remain free next to the target.
        val storageOut = message.contains("space", ignoreCase = true) ||
          message.contains("ENOSPC", ignoreCase = true) ||
          (target.parentFile?.usableSpace ?: Long.MAX_VALUE) < 8L * 1024L * 1024L
        if (storageOut) {
          // This is an IOException subtype, so callers can tell disk shortage apart from network
          // failure.
          throw AssetStorageException(
            "Local storage write failed for ${asset.filename}: ${error.message}",
            error
          )
        }
        throw CoreNetworkException(error.message ?: "Asset transfer failed.", error)
      }
    } finally {
      connection.disconnect()
    }
  }
}
