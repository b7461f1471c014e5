/*
 * Runs a paid slideshow made of an image, a video, an HTML page and an audio track, set up by the
 * @Before method before each test launches. The tests watch playback state and slide index through
 * the playback field. They cover slide order and timing, and the service buttons that skip or
 * restart. They also check that background music yields to video audio, and that an HTML slide
 * still loading is not timed out while the app is in the background. A restart with CORE stopped
 * must play from the cache.
 */
package app.welcometv.player.jobs

import android.os.Looper
import app.welcometv.player.PlayerTestBase
import app.welcometv.player.host.TvDevice
import app.welcometv.player.playback.PlaybackState
import app.welcometv.player.playback.audio.AudioMode
import app.welcometv.player.provisioning.ProvisioningState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class PlaybackTest : PlayerTestBase() {
    @Before
    fun paidSlideshow() {
        core.paid = true
        // The slides are expected in the order of their number prefixes: image, video, HTML. The
        // unnumbered music.m4a is expected as the background track, not as a slide.
        addContent("1-welcome.png", "2-promo.mp4", "3-info.html", "music.m4a")
    }

    private fun awaitSlide(index: Int) = awaitTrue("slide $index playing") {
        playback.state == PlaybackState.PLAYING && playback.slideIndex == index
    }

    @Test
    fun slidesPlayInOrderForTheirDurationsAndServiceActionsAct() {
        launch()
        activateSmartTv()
        awaitSlide(0)
        val seen = mutableListOf<String>()
        var started = System.currentTimeMillis()
        val durations = mutableListOf<Long>()
        while (seen.size < 3) {
            // Accepts only a playing slide whose index equals the number seen so far and which
            // differs from the last entry, so each slide is recorded once and in order.
            val slide = await("next slide") {
                playback.takeIf { it.state == PlaybackState.PLAYING && "${it.slideIndex}:${it.currentType}" != seen.lastOrNull() && it.slideIndex == seen.size }
            }
            seen += "${slide.slideIndex}:${slide.currentType}"
            durations += System.currentTimeMillis() - started
            started = System.currentTimeMillis()
        }
        assertEquals(listOf("0:image", "1:video", "2:html"), seen)
        // The first entry is dropped because slide 0 was already playing when timing began, which
        // makes it near zero. Each later gap must reach 1.5 s, leaving slack below the 2 s slides.
        assertTrue("each slide lasts its 2 s: $durations", durations.drop(1).all { it >= 1_500 })
        assertTrue(shown("htmlLayerA") || shown("htmlLayerB"))

        // From the last slide, next wraps round to slide 0. Restart, pressed on slide 1, also
        // returns to slide 0.
        click("nextSlideButton")
        awaitSlide(0)
        click("nextSlideButton")
        awaitSlide(1)
        click("restartPlaybackButton")
        awaitSlide(0)
    }

    @Test
    fun backgroundTrackPlaysUnderImagesAndVideoMediaAudioTakesOver() {
        launch()
        activateSmartTv()
        awaitSlide(0)
        awaitTrue("background audio") { playback.audio.mode == AudioMode.BACKGROUND && playback.audio.backgroundPlaying }
        assertEquals("music.m4a", playback.audio.backgroundFilename)
        awaitSlide(1)
        awaitTrue("video audio") { playback.audio.mode == AudioMode.VIDEO_AUDIO && playback.audio.videoAudible }
        assertFalse(playback.audio.backgroundPlaying)
    }

    @Test
    fun aSlideStillLoadingWhenTheAppLeavesIsShownOnReturn() {
        launch()
        activateSmartTv()
        awaitSlide(1)
        // Without the device finishing its page loads, the HTML slide stays loading.
        val end = System.currentTimeMillis() + 30_000
        // Keeps stepping TvDevice, for at most 30 s of wall time, until the current slide is an
        // HTML slide in LOADING.
        while (System.currentTimeMillis() < end && !(playback.state == PlaybackState.LOADING && playback.currentType == "html")) TvDevice.step(null)
        background()
        // 21 s of main-looper time pass while the app is in the background. The slide must still
        // be LOADING afterwards, so no load timeout may fire while the app is away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        assertEquals("no load timeout in the background", PlaybackState.LOADING, playback.state)
        foreground()
        awaitSlide(2)
        // After returning, the slideshow must move on to slide 2 with no failure counted.
        assertEquals(0, playback.consecutiveFailures)
    }

    @Test
    fun offlineRestartPlaysFromCache() {
        launch()
        activateSmartTv()
        awaitSlide(0)
        close()
        core.stop()
        launch()
        awaitTrue("offline playback") { provisioning.state == ProvisioningState.READY_OFFLINE && playback.state == PlaybackState.PLAYING }
        assertFalse(shown("statusPanel") || shown("loadingPanel"))
    }
}
