package app.welcometv.player.host

import android.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.welcometv.player.BuildConfig
import app.welcometv.player.playback.PlaybackSnapshot
import app.welcometv.player.ui.PlayerActivity
import app.welcometv.stubs.CoreStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.util.concurrent.LinkedBlockingQueue

/**
 * The app's host for a run: Robolectric stands in for the Android TV that creates PlayerActivity.
 * It starts the CORE stand-in in the same process, points the app's settings at it, keeps the main
 * looper in step with real time, prints the screen whenever it changes and reads remote-control
 * keys and operator lines from standard input. Not a test: surefire does not pick it up by name.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerHost {
    /**
     * Words accepted on input and the key codes they send; each one is dispatched as a down event
     * and then an up event.
     */
    private val keys = mapOf(
        "menu" to KeyEvent.KEYCODE_MENU, "info" to KeyEvent.KEYCODE_INFO, "guide" to KeyEvent.KEYCODE_GUIDE,
        "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN, "left" to KeyEvent.KEYCODE_DPAD_LEFT,
        "right" to KeyEvent.KEYCODE_DPAD_RIGHT, "center" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK,
    )

    @Test
    fun run() {
        TvDevice.setUp()
        // The port and content folder come from system properties, with "0" and "stub-content" as
        // defaults.
        val core = CoreStandIn(
            port = System.getProperty("wtv.stub.port", "0").toInt(),
            contentDir = File(System.getProperty("wtv.stub.content", "stub-content")),
            reporterToken = BuildConfig.REPORTER_API_TOKEN,
        ).start()
        System.setProperty("wtv.coreBaseUrl", core.baseUrl)
        System.setProperty("wtv.reporterBaseUrl", core.baseUrl)
        println("CORE and reporter stand-in: ${core.baseUrl}")
        // Lines arrive from a separate thread, so the loop never blocks on input. When input ends,
        // "quit" is queued, and the daemon flag keeps the thread from holding the process open.
        val input = LinkedBlockingQueue<String>()
        Thread({
            System.`in`.bufferedReader().forEachLine(input::put)
            input.put("quit")
        }, "stdin").apply { isDaemon = true }.start()

        // Created and started first, so the screen before provisioning starts (in onResume) shows.
        val controller = Robolectric.buildActivity(PlayerActivity::class.java).create().start()
        // Only the first part of describe() is compared, so the diagnostics text, which changes
        // every second, prints only together with a change to the rest of the screen.
        var shown = describe(controller.get()).first
        println("----- screen -----\n$shown")
        controller.postCreate(null).resume().visible()
        while (true) {
            val screen = describe(controller.get())
            if (screen.first != shown) {
                shown = screen.first
                println("----- screen -----\n${screen.first}${screen.second}")
            }
            val activity = controller.get()
            // poll() returns null when nothing is waiting, so the loop keeps stepping the device
            // between inputs.
            val line = input.poll()?.trim()
            when {
                line == null || line.isEmpty() -> Unit
                line == "quit" -> break
                line in keys -> {
                    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keys.getValue(line)))
                    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keys.getValue(line)))
                }
                line.startsWith("click ") -> {
                    val id = activity.resources.getIdentifier(line.removePrefix("click ").trim(), "id", activity.packageName)
                    val view = activity.findViewById<View>(id)
                    if (view == null) println("no view ${line.removePrefix("click ")}") else view.performClick()
                }
                // A line ending in "positive" presses the latest dialog's positive button, and any
                // other dialog line presses the negative one; with no dialog, nothing happens.
                line.startsWith("dialog ") -> ShadowAlertDialog.getLatestAlertDialog()
                    ?.getButton(if (line.endsWith("positive")) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE)
                    ?.performClick()
                else -> println(core.operator(line))
            }
            TvDevice.step(activity)
            // Checked after the step, so a key or click that finishes the activity ends the loop
            // on the same turn.
            if (controller.get().isFinishing) {
                println("PlayerActivity finished.")
                break
            }
        }
        core.stop()
    }

    /** What the screen shows, and the service menu's diagnostics, which change every second. */
    private fun describe(activity: PlayerActivity): Pair<String, String> {
        val out = StringBuilder()
        val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return "" to ""
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            val name = if (view.id != View.NO_ID) activity.resources.getResourceEntryName(view.id) else ""
            when {
                name == "diagnosticsText" -> Unit
                // Button is a TextView, so it must be matched before the text branch.
                view is Button -> out.append("[${view.text}] ($name)${if (view.isEnabled) "" else " disabled"}\n")
                view is TextView && view.text.isNotBlank() -> out.append("${view.text}\n")
                name.startsWith("imageLayer") || name.startsWith("htmlLayer") || name == "videoView" -> {
                    val playback = playback(activity)
                    // A slide type other than image, html or video maps to null and lists no media
                    // line.
                    val layer = mapOf("image" to "imageLayer", "html" to "htmlLayer", "video" to "videoView")[playback.currentType]
                    if (layer != null && name.startsWith(layer)) {
                        out.append("media: $name ${playback.currentFilename.ifBlank { playback.html.label }}\n")
                    }
                }
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        // The latest dialog is added only while it is showing, together with its visible buttons.
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { dialog ->
            val shadow = shadowOf(dialog)
            out.append("dialog: ${shadow.title}\n${shadow.message}\n")
            listOf(AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE).mapNotNull { dialog.getButton(it) }
                .filter { it.isShown }.forEach { out.append("[${it.text}]\n") }
        }
        val diagnostics = activity.findViewById<TextView>(activity.resources.getIdentifier("diagnosticsText", "id", activity.packageName))
        // The diagnostics part is empty unless that view is shown.
        return out.toString() to if (diagnostics?.isShown == true) "diagnostics:\n${diagnostics.text}\n" else ""
    }

    private fun playback(activity: PlayerActivity): PlaybackSnapshot =
        PlayerActivity::class.java.getDeclaredField("playbackSnapshot").apply { isAccessible = true }.get(activity) as PlaybackSnapshot
}
