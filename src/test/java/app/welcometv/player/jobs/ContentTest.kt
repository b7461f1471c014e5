/*
 * Checks how entitlement and content sync decide what the player shows. The CoreStandIn's manifest
 * answer can be switched off separately from its paid flag. An unpaid player lands on the inactive
 * screen, and a paid one without content lands on the ready screen. A paid one with content
 * downloads, verifies and stores its assets, then revalidates with a 304 and rejects bytes that no
 * longer match the hash. A 403 manifest block is remembered across a restart with CORE stopped.
 */
package app.welcometv.player.jobs

import app.welcometv.player.PlayerTestBase
import app.welcometv.player.playback.PlaybackState
import app.welcometv.player.provisioning.ProvisioningState
import app.welcometv.stubs.CoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class ContentTest : PlayerTestBase() {
    /**
     * Volatile because the server's request threads read it while the test thread changes it.
     */
    @Volatile private var manifestAllowed = true

    // The test's stand-in can refuse the manifest while the config says paid (a changed entitlement).
    override fun standIn(content: File) = object : CoreStandIn(port = 0, contentDir = content, pollIntervalSeconds = 1, slideDurationMs = 2_000) {
        override fun manifestEntitled() = paid && manifestAllowed
    }

    @Test
    fun unpaidPlayerIsInactiveAndPaidPlayerWithoutContentIsReady() {
        launch()
        activateSmartTv()
        awaitTrue("inactive screen") { shown("statusPanel") && text("statusTitle") == "This player is inactive" }
        assertTrue(text("statusMessage").contains("needs an active subscription"))
        // An unpaid player must reach the inactive screen without any 403 manifest answer being
        // recorded.
        assertEquals(0, core.count("GET /player/manifest 403"))

        core.paid = true
        close()
        launch()
        awaitTrue("ready screen") { shown("statusPanel") && text("statusTitle") == "This screen is ready" }
    }

    @Test
    fun contentSyncVerifiesAndActivatesAssetsThenGets304AndRejectsChangedBytes() {
        core.paid = true
        addContent("1-welcome.png", "3-info.html")
        launch()
        activateSmartTv()
        awaitTrue("content activated") { provisioning.activeManifestVersion.isNotBlank() && provisioning.state == ProvisioningState.READY }
        // Two files were added, yet one asset is expected as required and as downloaded.
        assertEquals(1, provisioning.assetsRequired)
        assertEquals(1, provisioning.assetsDownloaded)
        assertTrue(File(activity.filesDir, "wtv/assets").list()!!.any { it.endsWith(".png") })

        close()
        launch()
        awaitTrue("second sync answered 304") { core.count("GET /player/manifest 304") == 1 && provisioning.state == ProvisioningState.READY }

        // Same size and time, other bytes: the stand-in keeps its hash, the download no longer matches it.
        val image = File(content, "1-welcome.png")
        val stamp = image.lastModified()
        // Changes one byte 20 from the end, so the length stays the same. Restoring the timestamp
        // and deleting the local wtv directory forces a new download whose SHA-256 no longer
        // matches the hash the server still sends.
        image.writeBytes(image.readBytes().also { it[it.size - 20] = (it[it.size - 20] + 1).toByte() })
        image.setLastModified(stamp)
        File(activity.filesDir, "wtv").deleteRecursively()
        close()
        launch()
        awaitTrue("checksum rejected") { provisioning.manifestError.contains("SHA-256") }
    }

    @Test
    fun entitlementBlockSurvivesOfflineRestart() {
        playPaidSlideshow("1-welcome.png")

        manifestAllowed = false
        close()
        launch()
        awaitTrue("blocked") { shown("statusPanel") && text("statusTitle") == "This player is inactive" }
        // Exactly one 403 is expected across the blocked launch.
        assertEquals(1, core.count("GET /player/manifest 403"))

        close()
        core.stop()
        launch()
        awaitTrue("offline") { provisioning.state == ProvisioningState.READY_OFFLINE }
        // After more running time with CORE down, the inactive screen must still stand and
        // playback must not be PLAYING, even though content was cached earlier.
        run(2_000)
        assertEquals("This player is inactive", text("statusTitle"))
        assertNotEquals(PlaybackState.PLAYING, playback.state)
    }
}
