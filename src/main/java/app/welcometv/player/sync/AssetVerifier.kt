/*
 * Checks a downloaded file against its manifest entry and returns the measured size and digest.
 * The file must exist and its length must equal sizeBytes before any hashing starts. The SHA-256
 * of its contents must then match the manifest. Each failed check throws IllegalArgumentException
 * through require.
 */
package app.welcometv.player.sync

import app.welcometv.player.core.ManifestAsset

import java.io.File
import java.io.FileNotFoundException
import java.security.MessageDigest

object AssetVerifier {
  data class Verification(val sizeBytes: Long, val sha256: String)

  @Throws(FileNotFoundException::class)
  fun verify(asset: ManifestAsset, file: File): Verification {
    require(file.isFile) { "Asset file does not exist: ${asset.filename}" }
    val actualSize = file.length()
    require(actualSize == asset.sizeBytes) {
      "Asset size verification failed for ${asset.filename}: expected ${asset.sizeBytes} bytes, received $actualSize."
    }
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
      while (true) {
        val read = input.read(buffer)
        if (read <= 0) break
        digest.update(buffer, 0, read)
      }
    }
    /**
     * Each byte becomes two lowercase hex digits, so a 32-byte digest gives 64 characters; the
     * manifest value is lowercased so uppercase hex still matches.
     */
    val sha = digest.digest().joinToString("") { "%02x".format(it) }
    require(sha == asset.sha256.lowercase()) {
      "Asset SHA-256 verification failed for ${asset.filename}."
    }
    return Verification(actualSize, sha)
  }
}
