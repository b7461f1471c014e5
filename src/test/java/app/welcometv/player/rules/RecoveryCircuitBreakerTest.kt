/*
 * Drives RecoveryCoordinator's automatic restart decision directly through reflection, and moves
 * Robolectric's system clock so each call lands inside or outside the 10-minute window. Restarts
 * and recovery events are collected in concurrent lists, because the manual request completes
 * asynchronously while the test thread reads them. After the test, the coordinator is shut down in
 * finally and the database singleton is closed and cleared, so neither carries over into later
 * tests.
 */
package app.welcometv.player.rules

import android.os.Looper
import app.welcometv.player.playback.PlaybackSnapshot
import app.welcometv.player.recovery.RecoveryAction
import app.welcometv.player.recovery.RecoveryCoordinator
import app.welcometv.player.recovery.RecoveryHealth
import app.welcometv.player.storage.db.WtvDatabase
import app.welcometv.stubs.AndroidKeyStoreStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The playback restart circuit breaker: 3 automatic restarts per 10 minutes, then SAFE_MODE; manual requests bypass it. */
@RunWith(RobolectricTestRunner::class)
class RecoveryCircuitBreakerTest {
    @After
    fun closeDatabase() {
        // Closing WtvDatabase's static instance and setting it to null gives the next test a fresh
        // database.
        WtvDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.let {
            (it.get(null) as WtvDatabase?)?.close()
            it.set(null, null)
        }
    }

    @Test
    fun fourthAutomaticRestartWithinTenMinutesEntersSafeModeWhileManualRestartsProceed() {
        AndroidKeyStoreStandIn.register()
        val restarts = CopyOnWriteArrayList<String>()
        val events = CopyOnWriteArrayList<Pair<RecoveryAction, String>>()
        // The snapshot supplier returns a default PlaybackSnapshot. Only restartPlayback and
        // onRecoveryEvent are recorded; the other callbacks do nothing.
        val coordinator = RecoveryCoordinator(
            RuntimeEnvironment.getApplication(), { PlaybackSnapshot() }, restartPlayback = { restarts += it },
            switchManifest = {}, refreshContent = {}, restartActivity = {}, onRecoveryEvent = { a, r -> events += a to r },
        )
        // The only automatic caller is the private watchdog tick, which the coordinator's executor runs
        // every 5 s of real time; the decision itself is attemptPlaybackRecovery(reason, manual = false).
        val attempt = RecoveryCoordinator::class.java
            .getDeclaredMethod("attemptPlaybackRecovery", String::class.java, Boolean::class.javaPrimitiveType)
            .apply { isAccessible = true }
        val main = shadowOf(Looper.getMainLooper())
        // Each automatic attempt idles the main looper afterwards, so work the coordinator posts
        // there has run before the assertions.
        fun automatic(reason: String) { attempt.invoke(coordinator, reason, false); main.idle() }
        // Only Robolectric's clock moves here, so no real time passes between attempts.
        fun advance(ms: Long) = ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
        val health = { coordinator.currentSnapshot().health }

        try {
            // Three attempts one minute apart all restart, and health is RECOVERING rather than
            // SAFE_MODE.
            automatic("stall 1"); advance(60_000)
            automatic("stall 2"); advance(60_000)
            automatic("stall 3")
            assertEquals(listOf("stall 1", "stall 2", "stall 3"), restarts)
            assertEquals(RecoveryHealth.RECOVERING, health())

            advance(600_000 - 120_000 - 1) // 9:59.999 after the first restart
            // A fourth attempt inside the same window is refused: the restart count stays at 3,
            // health becomes SAFE_MODE and the last event names the circuit breaker.
            automatic("stall 4")
            assertEquals(3, restarts.size)
            assertEquals(RecoveryHealth.SAFE_MODE, health())
            assertEquals(3, coordinator.currentSnapshot().playbackRestarts)
            assertTrue(events.last().second.contains("circuit breaker"))

            // The manual request completes asynchronously, so the test polls for up to 5 seconds
            // of real time while idling the main looper. The manual restart proceeds even in
            // SAFE_MODE and leaves health unchanged.
            coordinator.requestManualRecovery("operator")
            val end = System.currentTimeMillis() + 5_000
            while (restarts.size < 4 && System.currentTimeMillis() < end) { Thread.sleep(10); main.idle() }
            assertEquals("operator", restarts.getOrNull(3))
            assertEquals(RecoveryHealth.SAFE_MODE, health())

            advance(2) // the first restart has left the window, but the manual one counts: 3 remain
            // stall 5 is therefore refused, and the count stays at 4.
            automatic("stall 5")
            assertEquals(4, restarts.size)

            advance(120_000) // stalls 2 and 3 have left too
            // After the extra two minutes only the manual restart is left in the window, so stall
            // 6 restarts.
            automatic("stall 6")
            assertEquals("stall 6", restarts.getOrNull(4))
        } finally {
            // shutdown stops the coordinator's executor, so its watchdog does not keep running
            // after the test.
            coordinator.shutdown()
        }
    }
}
