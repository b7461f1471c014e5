/*
 * Keeps the device's operating mode, the home-screen activity alias and lock task mode consistent
 * with each other. setMode persists the mode and then calls apply; clearMode erases it and
 * disables the alias. apply keeps the screen on, enables the alias only for WTV_BOX, and starts or
 * stops lock task to match. Lock task is entered only when the app is device owner. snapshot reads
 * the stored mode plus the live system state for display, and launchPlayer brings PlayerActivity
 * to the front.
 */
package app.welcometv.player.kiosk

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.WindowManager
import app.welcometv.player.config.AppConfig
import app.welcometv.player.ui.PlayerActivity

class KioskController(private val context: Context) {
    /**
     * bootLaunchEnabled follows from the mode alone, matching the WTV_BOX check BootReceiver makes
     * before launching the player.
     */
    data class Snapshot(
        val mode: PlayerMode,
        val homeAliasEnabled: Boolean,
        val defaultHome: Boolean,
        val deviceOwner: Boolean,
        val lockTaskActive: Boolean,
        val bootLaunchEnabled: Boolean,
    )

    private val appContext = context.applicationContext
    private val packageManager = appContext.packageManager
    private val modeStore = PlayerModeStore(appContext)
    private val homeAlias = ComponentName(appContext.packageName, HOME_ALIAS_CLASS)
    private val adminComponent = ComponentName(appContext, WtvDeviceAdminReceiver::class.java)

    fun currentMode(): PlayerMode = modeStore.read()

    /**
     * UNSET is rejected up front. If the commit fails, check throws IllegalStateException before
     * the alias or lock task is touched.
     */
    fun setMode(activity: Activity, mode: PlayerMode) {
        require(mode != PlayerMode.UNSET)
        check(modeStore.save(mode)) { "Player operating mode could not be persisted." }
        setHomeAliasEnabled(mode == PlayerMode.WTV_BOX)
        apply(activity, mode)
    }

    /**
     * Lock task can only be stopped through an activity. Without one, the stored mode and alias
     * are cleared but any active lock task stays.
     */
    fun clearMode(activity: Activity? = null) {
        modeStore.clear()
        setHomeAliasEnabled(false)
        activity?.let(::stopManagedLockTask)
    }

    /**
     * Defaults to the stored mode. SMART_TV and UNSET both disable the alias and stop lock task.
     */
    fun apply(activity: Activity, mode: PlayerMode = currentMode()) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setHomeAliasEnabled(mode == PlayerMode.WTV_BOX)
        if (mode == PlayerMode.WTV_BOX) startManagedLockTask(activity) else stopManagedLockTask(activity)
    }

    fun snapshot(mode: PlayerMode = currentMode()) = Snapshot(
        mode = mode,
        homeAliasEnabled = isHomeAliasEnabled(),
        defaultHome = isDefaultHome(),
        deviceOwner = isDeviceOwner(),
        lockTaskActive = isLockTaskActive(),
        bootLaunchEnabled = mode == PlayerMode.WTV_BOX,
    )

    /**
     * Returns false outside box mode or when starting the activity throws. Falls back to a plain
     * home intent when no activity handles ACTION_HOME_SETTINGS.
     */
    fun requestHomeSelection(activity: Activity): Boolean {
        if (currentMode() != PlayerMode.WTV_BOX) return false
        val settings = Intent(Settings.ACTION_HOME_SETTINGS)
        return runCatching {
            if (settings.resolveActivity(activity.packageManager) != null) activity.startActivity(settings)
            else activity.startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
            true
        }.getOrDefault(false)
    }

    /**
     * NEW_TASK lets this start from a non-activity context such as the boot receiver. CLEAR_TOP
     * with SINGLE_TOP reuses a PlayerActivity already on top instead of stacking a new one.
     */
    fun launchPlayer(context: Context = appContext): Boolean = runCatching {
        val intent = Intent(context, PlayerActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        context.startActivity(intent)
        true
    }.getOrDefault(false)

    private fun setHomeAliasEnabled(enabled: Boolean) {
        // When box mode is unavailable, only enabling is skipped, so the alias can still be
        // disabled.
        if (!AppConfig.boxModeAvailable && enabled) return
        val desired = if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        // Writes only on a change. DONT_KILL_APP keeps the process running, and failures are
        // silently ignored.
        if (packageManager.getComponentEnabledSetting(homeAlias) != desired) {
            runCatching { packageManager.setComponentEnabledSetting(homeAlias, desired, PackageManager.DONT_KILL_APP) }
        }
    }

    /**
     * The DEFAULT state counts as not enabled here, whatever the manifest declares.
     */
    private fun isHomeAliasEnabled(): Boolean =
        packageManager.getComponentEnabledSetting(homeAlias) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED

    private fun isDefaultHome(): Boolean = runCatching {
        val probe = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // With MATCH_DEFAULT_ONLY, an unset default resolves to some other package, so the result
        // is false.
        val resolved = packageManager.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY)
        resolved?.activityInfo?.packageName == appContext.packageName
    }.getOrDefault(false)

    private fun isDeviceOwner(): Boolean = runCatching {
        val policyManager = appContext.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        policyManager.isDeviceOwnerApp(appContext.packageName)
    }.getOrDefault(false)

    private fun startManagedLockTask(activity: Activity) {
        // setLockTaskPackages requires device owner, so without it no lock task is attempted.
        if (!isDeviceOwner()) return
        runCatching {
            val policyManager = appContext.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            policyManager.setLockTaskPackages(adminComponent, arrayOf(appContext.packageName))
            activity.startLockTask()
        }
    }

    private fun stopManagedLockTask(activity: Activity) {
        if (!isLockTaskActive()) return
        runCatching { activity.stopLockTask() }
    }

    private fun isLockTaskActive(): Boolean = runCatching {
        val manager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Both LOCKED and user screen-pinning states count as active.
        manager.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
    }.getOrDefault(false)

    companion object {
        const val HOME_ALIAS_CLASS = "app.welcometv.player.ui.BoxHomeAlias"
    }
}
