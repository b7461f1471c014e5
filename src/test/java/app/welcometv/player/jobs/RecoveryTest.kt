/*
 * Exercises recovery during a paid slideshow, reading counters and the last action from the
 * activity's recoverySnapshot field. The watchdog must restart a stalled slide. A restart posted
 * while the app is in the background must rebuild the video on return. Startup must remove an old
 * temp file. A cache audit must detect a changed asset, after which the content is downloaded
 * again and matches its source.
 */
package app.welcometv.player.jobs

import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import app.welcometv.player.PlayerTestBase
import app.welcometv.player.host.TvDevice
import app.welcometv.player.playback.PlaybackState
import app.welcometv.player.recovery.RecoveryAction
import app.welcometv.player.recovery.RecoverySnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

class RecoveryTest : PlayerTestBase() {
    /**
     * Read through field() on every access, so each check sees the current snapshot object.
     */
    private val recovery: RecoverySnapshot get() = field("recoverySnapshot")

    @Test
    fun watchdogRestartsAStalledSlide() {
        playPaidSlideshow("1-welcome.png")
        // The main looper stands still while the clock moves past the slide's deadline: a stall.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20))
        // Waits in real time while the main looper is left idle, since the stall depends on the
        // looper not running.
        Thread.sleep(6_000)
        awaitTrue("slide restarted by the watchdog") {
            recovery.playbackRestarts == 1 && playback.state == PlaybackState.PLAYING
        }
        assertEquals(RecoveryAction.PLAYBACK_RESTART, recovery.lastAction)
    }

    @Test
    fun recoveryThatRunsInTheBackgroundRebuildsTheSlideOnReturn() {
        playPaidSlideshow("2-promo.mp4")
        click("recoverNowButton")
        // The recovery thread posts the restart; the app leaves before the main looper runs it.
        Thread.sleep(1_000)
        background()
        // The restart must already be counted while the app is in the background. After return,
        // the video player must not be left idle, and it must reach READY.
        TvDevice.step(activity)
        assertEquals(1, recovery.playbackRestarts)
        foreground()
        val player = (view("videoView") as PlayerView).player!!
        assertNotEquals("video prepared again", Player.STATE_IDLE, player.playbackState)
        awaitTrue("video playing again") { playback.state == PlaybackState.PLAYING && player.playbackState == Player.STATE_READY }
    }

    @Test
    fun startupRemovesStaleTempFiles() {
        val stale = File(RuntimeEnvironment.getApplication().filesDir, "wtv/temp/stale.part")
        stale.parentFile!!.mkdirs()
        stale.writeText("partial download")
        // The file is two hours old, and startup is expected to delete it and count exactly one
        // removed temp file.
        stale.setLastModified(System.currentTimeMillis() - 2 * 3_600_000L)
        launch()
        awaitTrue("stale temp file removed") { !stale.exists() && recovery.tempFilesRemoved == 1 }
    }

    @Test
    fun auditFindsACorruptedCachedAssetAndContentIsFetchedAgain() {
        playPaidSlideshow("1-welcome.png")
        val cached = File(activity.filesDir, "wtv/assets").listFiles()!!.single()
        // Changes one byte 20 from the end of the only cached file and keeps its length, so only a
        // digest check can notice the change.
        cached.writeBytes(cached.readBytes().also { it[it.size - 20] = (it[it.size - 20] + 1).toByte() })
        val downloads = core.count("GET /content 200")
        click("auditCacheButton")
        awaitTrue("corrupt asset found") { recovery.corruptAssets == 1 }
        awaitTrue("asset downloaded again") {
            // The content endpoint must serve at least one more 200, and the cached file must hold
            // the source bytes again.
            core.count("GET /content 200") > downloads && cached.isFile && cached.readBytes().contentEquals(File(content, "1-welcome.png").readBytes())
        }
    }
}
