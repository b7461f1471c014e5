/*
 * Checks what the running player sends out. It must send status and capabilities, and one masked
 * error for a broken video that the slideshow keeps reaching. When CORE releases the device, the
 * player must return to activation with a new code. A reporter must succeed with its own token and
 * end in auth_error against a CoreStandIn that expects another token.
 */
package app.welcometv.player.jobs

import app.welcometv.player.PlayerTestBase
import app.welcometv.player.reporter.StatusReporter
import app.welcometv.stubs.CoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class RuntimeTest : PlayerTestBase() {
    @Test
    fun statusCapabilitiesAndOneRedactedPlaybackErrorReachCore() {
        core.paid = true
        addContent("1-welcome.png")
        // The file name contains a device-token-shaped fragment, so the reported message must mask
        // it. The body is plain text, so the slide fails as a video.
        File(content, "2-bad-wtv_dv_s3cr3t.mp4").writeText("not a video")
        launch()
        activateSmartTv()
        awaitTrue("status and capabilities") { core.lastStatus != null && core.lastCapabilities != null }
        assertEquals("1.0.0-rc1", core.lastCapabilities!!.getString("app_version"))
        awaitTrue("playback error reported") { core.errors.isNotEmpty() }
        // After more loops over the broken slide, still exactly one error must have reached CORE.
        run(6_000) // the slideshow loops over the broken slide again
        assertEquals(1, core.errors.size)
        val message = core.errors.single().getString("message")
        assertTrue(message, message.contains("[redacted-device-credential]"))
        assertFalse(message.contains("s3cr3t"))
    }

    @Test
    fun releasedDeviceReturnsToActivation() {
        launch()
        val code = activate()
        click("smartTvModeButton")
        core.release()
        click("sendReportsButton")
        val newCode = await("new activation code") { text("activationCode").takeIf { shown("activationPanel") && it != code } }
        assertNotEquals(code, newCode)
    }

    @Test
    fun reporterGetsReportsWithItsTokenAndAWrongTokenIsAnAuthError() {
        launch()
        activateSmartTv()
        awaitTrue("report received") { core.lastReport?.optString("player_id") == provisioning.playerCode }
        val reporter: StatusReporter = field("statusReporter")
        awaitTrue("reporter online") { reporter.currentSnapshot().state == "online" }

        val otherReporter = CoreStandIn(port = 0, contentDir = content, reporterToken = "another-token").start()
        try {
            // The system property points the restarted player's reporter at the second server. The
            // finally block stops that server even if an assertion fails.
            System.setProperty("wtv.reporterBaseUrl", otherReporter.baseUrl)
            close()
            launch()
            val restarted: StatusReporter = field("statusReporter")
            awaitTrue("reporter auth error") { restarted.currentSnapshot().state == "auth_error" }
            // The server with the other token must have accepted no report at all.
            assertEquals(0, otherReporter.reportCount)
        } finally {
            otherReporter.stop()
        }
    }
}
