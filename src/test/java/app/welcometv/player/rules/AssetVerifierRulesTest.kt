/*
 * Pins down AssetVerifier.verify using a short text file whose SHA-256 the test computes itself.
 * Matching size and digest return a Verification of both, even when the manifest gives the digest
 * in uppercase. A digest or size mismatch must raise IllegalArgumentException with its own message
 * fragment. So must a missing path or a directory.
 */
package app.welcometv.player.rules

import app.welcometv.player.core.ManifestAsset
import app.welcometv.player.sync.AssetVerifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.security.MessageDigest

/** A downloaded file is accepted only with the manifest's exact byte size and SHA-256. */
class AssetVerifierRulesTest {
    @get:Rule val temp = TemporaryFolder()

    private val bytes = "welcome to the lobby".toByteArray()
    /**
     * Lowercase hex with two digits per byte, the form the Verification result is compared
     * against.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    private fun asset(size: Long = bytes.size.toLong(), sha256: String = sha) =
        ManifestAsset("img", "http://x/a.png", "a.png", "image", "image/png", size, sha256)

    /**
     * Fails the test if verify returns normally; otherwise the exception message must contain the
     * fragment.
     */
    private fun rejected(fragment: String, asset: ManifestAsset, file: File) {
        try {
            AssetVerifier.verify(asset, file)
            fail("accepted: $fragment")
        } catch (e: IllegalArgumentException) {
            assertTrue(e.message, e.message!!.contains(fragment))
        }
    }

    @Test
    fun exactSizeAndDigestAreRequired() {
        val good = temp.newFile("good").apply { writeBytes(bytes) }
        // The manifest digest is given in uppercase, yet the result must equal the lowercase one,
        // so the digest comparison ignores case.
        assertEquals(AssetVerifier.Verification(bytes.size.toLong(), sha), AssetVerifier.verify(asset(sha256 = sha.uppercase()), good))

        val flipped = bytes.copyOf().also { it[it.size - 1] = (it.last() + 1).toByte() }
        // Same length, with the last byte raised by one, so only the digest can catch it.
        rejected("SHA-256 verification failed", asset(), temp.newFile("same-size").apply { writeBytes(flipped) })
        // One extra zero byte, or a manifest size one larger, is reported as a size failure.
        rejected("size verification failed", asset(), temp.newFile("longer").apply { writeBytes(bytes + 0) })
        rejected("size verification failed", asset(size = bytes.size + 1L), good)
        rejected("does not exist", asset(), File(temp.root, "missing"))
        // A directory is reported the same way as a missing file.
        rejected("does not exist", asset(), temp.newFolder("dir"))
    }
}
