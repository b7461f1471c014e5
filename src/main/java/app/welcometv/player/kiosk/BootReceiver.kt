package app.welcometv.player.kiosk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Opt-in launcher only: with no mode/mode=smart_tv we do nothing (Smart devices are never forced).
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Vendor quick-boot actions are accepted along with the standard boot and package-replaced
        // broadcasts; any other action returns before storage is read.
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON" -> Unit
            else -> return
        }
        // Only an explicit WTV_BOX choice relaunches; UNSET and SMART_TV do nothing.
        if (PlayerModeStore(context).read() != PlayerMode.WTV_BOX) return
        KioskController(context).launchPlayer(context)
    }
}
