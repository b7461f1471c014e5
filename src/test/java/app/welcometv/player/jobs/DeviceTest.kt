/*
 * Covers two device-level triggers. When the TvDevice connection drops and comes back, the player
 * must fetch its config again. The boot receiver must start the player activity only when the
 * stored mode is WTV_BOX and the intent carries the boot-completed action.
 */
package app.welcometv.player.jobs

import android.content.Intent
import app.welcometv.player.PlayerTestBase
import app.welcometv.player.host.TvDevice
import app.welcometv.player.kiosk.BootReceiver
import app.welcometv.player.kiosk.PlayerMode
import app.welcometv.player.kiosk.PlayerModeStore
import app.welcometv.player.ui.PlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class DeviceTest : PlayerTestBase() {
    @Test
    fun regainedConnectivityRefreshesProvisioning() {
        launch()
        activateSmartTv()
        awaitTrue("inactive screen") { shown("statusPanel") }
        // The baseline is taken before the toggle, so any later config 200 is due to the
        // reconnect.
        val configs = core.count("GET /player/config 200")
        TvDevice.setOnline(false)
        TvDevice.setOnline(true)
        awaitTrue("config fetched after reconnect") { core.count("GET /player/config 200") > configs }
    }

    @Test
    fun bootStartsThePlayerInBoxModeOnly() {
        val app = RuntimeEnvironment.getApplication()
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        PlayerModeStore(app).save(PlayerMode.SMART_TV)
        BootReceiver().onReceive(app, boot)
        // In SMART_TV mode even a boot-completed intent must start no activity.
        assertNull(shadowOf(app).nextStartedActivity)

        PlayerModeStore(app).save(PlayerMode.WTV_BOX)
        // In box mode a non-boot action must also start nothing, so the receiver has to check the
        // action as well as the mode.
        BootReceiver().onReceive(app, Intent("android.intent.action.SCREEN_ON"))
        assertNull(shadowOf(app).nextStartedActivity)
        BootReceiver().onReceive(app, boot)
        assertEquals(PlayerActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
