package app.welcometv.player

import android.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import app.welcometv.player.host.TvDevice
import app.welcometv.player.playback.PlaybackSnapshot
import app.welcometv.player.playback.PlaybackState
import app.welcometv.player.provisioning.ProvisioningSnapshot
import app.welcometv.player.storage.db.WtvDatabase
import app.welcometv.player.ui.PlayerActivity
import app.welcometv.stubs.CoreStandIn
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/** Runs PlayerActivity on the TV device against an in-process CORE stand-in (unpaid unless a test pays). */
@RunWith(RobolectricTestRunner::class)
abstract class PlayerTestBase {
    @get:Rule val temp = TemporaryFolder()
    lateinit var content: java.io.File
    lateinit var core: CoreStandIn
    private var controller: ActivityController<PlayerActivity>? = null
    val activity: PlayerActivity get() = controller!!.get()

    open fun standIn(content: java.io.File) = CoreStandIn(port = 0, contentDir = content, pollIntervalSeconds = 1, slideDurationMs = 2_000)

    @Before
    fun startDevice() {
        TvDevice.setUp()
        content = temp.newFolder("content")
        core = standIn(content).start()
        System.setProperty("wtv.coreBaseUrl", core.baseUrl)
        System.setProperty("wtv.reporterBaseUrl", core.baseUrl)
    }

    @After
    fun stopDevice() {
        close()
        core.stop()
        // The database is a process-wide singleton; the next test has a new files folder.
        WtvDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.let {
            (it.get(null) as WtvDatabase?)?.close()
            it.set(null, null)
        }
    }

    /** Creates and starts PlayerActivity, then resumes it unless told not to. */
    fun launch(resume: Boolean = true): PlayerActivity {
        controller = Robolectric.buildActivity(PlayerActivity::class.java).create().start()
        if (resume) resume()
        return activity
    }

    fun resume() {
        controller!!.postCreate(null).resume().visible()
    }

    /** The app leaves the screen (onPause) and comes back (onResume), as on the TV's Home key. */
    fun background() { controller!!.pause() }

    fun foreground() { controller!!.resume() }

    fun close() {
        controller?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        controller = null
    }

    /** Steps the device until probe gives a non-null value. */
    fun <T : Any> await(what: String, timeoutMs: Long = 30_000, probe: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            probe()?.let { return it }
            TvDevice.step(controller?.get())
        }
        throw AssertionError("Timed out waiting for $what")
    }

    fun awaitTrue(what: String, timeoutMs: Long = 30_000, probe: () -> Boolean) = await(what, timeoutMs) { probe().takeIf { it } }

    fun run(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) TvDevice.step(controller?.get())
    }

    fun view(name: String): View = activity.findViewById(activity.resources.getIdentifier(name, "id", activity.packageName))

    fun text(name: String): String = (view(name) as TextView).text.toString()

    fun shown(name: String): Boolean = view(name).isShown

    fun click(name: String) {
        view(name).performClick()
    }

    fun press(keyCode: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    /** Presses a button of the latest dialog and runs what it posts. */
    fun dialog(which: Int): AlertDialog {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(which).performClick()
        TvDevice.step(activity)
        return dialog
    }

    /** Copies test media (src/test/resources/media) into the stand-in's content folder. */
    fun addContent(vararg names: String) = names.forEach { name ->
        javaClass.getResourceAsStream("/media/$name")!!.use { input -> java.io.File(content, name).outputStream().use(input::copyTo) }
    }

    val provisioning: ProvisioningSnapshot get() = field("provisioningSnapshot")
    val playback: PlaybackSnapshot get() = field("playbackSnapshot")

    @Suppress("UNCHECKED_CAST")
    fun <T> field(name: String): T = PlayerActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(activity) as T

    /** Shows the activation code, claims it on the stand-in and waits for the mode panel. */
    fun activate(): String {
        val code = await("activation code") { text("activationCode").takeIf { shown("activationPanel") && it.isNotBlank() } }
        core.claim(code)
        awaitTrue("mode panel") { shown("modePanel") }
        return code
    }

    /** Pays the stand-in, hands it these files and waits until the activated player plays them. */
    fun playPaidSlideshow(vararg names: String) {
        core.paid = true
        addContent(*names)
        launch()
        activateSmartTv()
        awaitTrue("playing") { playback.state == PlaybackState.PLAYING }
    }

    /** Activates and runs in Smart TV mode. */
    fun activateSmartTv() {
        activate()
        click("smartTvModeButton")
    }
}
