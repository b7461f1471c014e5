/*
 * Tests the service side of the player. Box mode is stored, enables the BoxHomeAlias component and
 * keeps Back and Exit from finishing the activity, and the service panel can switch back to
 * smart-TV mode. Five service keys open the panel, but a gap longer than 4 s restarts the count.
 * The service buttons must reach CORE, and clearing the content cache is set against a full reset
 * to a new activation code. Dialog titles come from Robolectric's latest alert dialog, and buttons
 * are answered through the dialog helper.
 */
package app.welcometv.player.jobs

import android.app.AlertDialog
import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Looper
import android.view.KeyEvent
import app.welcometv.player.PlayerTestBase
import app.welcometv.player.kiosk.PlayerMode
import app.welcometv.player.kiosk.PlayerModeStore
import app.welcometv.player.provisioning.CredentialStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

class ServiceMenuTest : PlayerTestBase() {
    /**
     * Reads the enabled state of the home alias. Box mode must leave it ENABLED, and smart-TV mode
     * any other state.
     */
    private fun homeAlias() = activity.packageManager.getComponentEnabledSetting(
        ComponentName(activity.packageName, "app.welcometv.player.ui.BoxHomeAlias"),
    )

    private fun latestDialogTitle() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()

    @Test
    fun boxModePersistsLocksBackAndExitAndServiceMenuSwitchesBack() {
        launch()
        activate()
        click("boxModeButton")
        assertEquals("WTV Box mode enabled", latestDialogTitle())
        // Mode and alias are checked only after the box-mode notice has been dismissed with its
        // negative button.
        dialog(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(PlayerMode.WTV_BOX, PlayerModeStore(activity).read())
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, homeAlias())

        press(KeyEvent.KEYCODE_BACK)
        assertFalse(activity.isFinishing)
        click("exitButton")
        assertEquals("WTV Box mode", latestDialogTitle())
        // In box mode even confirming the exit dialog leaves the activity running.
        dialog(AlertDialog.BUTTON_POSITIVE)
        assertFalse(activity.isFinishing)

        close()
        launch()
        // After a restart in box mode, the stored credential leads straight to the player screen,
        // with no mode choice and no loading panel.
        awaitTrue("player screen without mode choice") { provisioning.credentialStored && !shown("modePanel") && !shown("loadingPanel") }
        click("serviceSmartModeButton")
        assertEquals(PlayerMode.SMART_TV, PlayerModeStore(activity).read())
        assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, homeAlias())
    }

    @Test
    fun fiveServiceKeysWithinFourSecondsOpenTheMenuAndBackClosesIt() {
        launch()
        activateSmartTv()
        awaitTrue("inactive screen") { shown("statusPanel") }
        // MENU, INFO and GUIDE all count as service keys. The four MENU presses before the 4.1 s
        // pause must not carry over, so INFO plus three GUIDE stays at four, and the next MENU
        // makes five.
        repeat(4) { press(KeyEvent.KEYCODE_MENU) }
        assertFalse(shown("servicePanel"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4_100))
        press(KeyEvent.KEYCODE_INFO)
        repeat(3) { press(KeyEvent.KEYCODE_GUIDE) }
        assertFalse("a pause longer than 4 s starts the count again", shown("servicePanel"))
        press(KeyEvent.KEYCODE_MENU)
        assertTrue(shown("servicePanel"))
        assertTrue(text("diagnosticsText").contains("PROVISIONING"))
        // Back closes the service panel instead of finishing the activity.
        press(KeyEvent.KEYCODE_BACK)
        assertFalse(shown("servicePanel"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun serviceActionsReachCoreAndExitFinishesInSmartTvMode() {
        launch()
        activateSmartTv()
        awaitTrue("inactive screen") { shown("statusPanel") }
        click("runHealthCheckButton")
        assertTrue(text("serviceResultText").startsWith("HEALTH CHECK\n"))
        // The entitlement check is expected to fail here because this test never sets the player
        // as paid.
        assertTrue(text("serviceResultText").contains("FAIL  Entitlement"))

        val configs = core.count("GET /player/config 200")
        click("refreshButton")
        awaitTrue("config fetched again") { core.count("GET /player/config 200") > configs }

        // Baselines for both counters, so the button must cause at least one new report and one
        // new status POST.
        val reports = core.reportCount
        val statuses = core.count("POST /player/status 200")
        click("sendReportsButton")
        awaitTrue("reports sent") { core.reportCount > reports && core.count("POST /player/status 200") > statuses }

        click("exitButton")
        assertEquals("Exit WelcomeTV?", latestDialogTitle())
        dialog(AlertDialog.BUTTON_POSITIVE)
        // In smart-TV mode, confirming exit finishes the activity, unlike in box mode.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun clearContentCacheKeepsActivationAndResetReturnsToNewCode() {
        launch()
        val code = activate()
        click("smartTvModeButton")
        awaitTrue("inactive screen") { shown("statusPanel") }
        val configs = core.count("GET /player/config 200")
        // Clearing the content cache must trigger a new config fetch while keeping the stored
        // credential and the SMART_TV mode.
        click("clearContentCacheButton")
        dialog(AlertDialog.BUTTON_POSITIVE)
        awaitTrue("player rebuilt and synced again") { core.count("GET /player/config 200") > configs && shown("statusPanel") }
        assertNotNull(CredentialStore(activity).read())
        assertEquals(PlayerMode.SMART_TV, PlayerModeStore(activity).read())

        click("resetPlayerButton")
        dialog(AlertDialog.BUTTON_POSITIVE)
        run(1_000)
        // A reset sets the mode back to UNSET, and the new code is read from the server's pending
        // codes, not from the screen.
        assertEquals(PlayerMode.UNSET, PlayerModeStore(activity).read())
        val newCode = await("new activation code") { core.pendingCodes().firstOrNull { it != code } }
        assertNotEquals(code, newCode)
    }
}
