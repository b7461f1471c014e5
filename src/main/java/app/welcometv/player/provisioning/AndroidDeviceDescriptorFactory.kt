/*
 * Builds a DeviceDescriptor from Build properties, the current display size in pixels and a vendor
 * device ID, tagging it as Android.
 */
package app.welcometv.player.provisioning

import android.content.Context
import android.os.Build
import android.provider.Settings
import app.welcometv.player.core.DeviceDescriptor
import app.welcometv.player.core.InstallationIdentity

class AndroidDeviceDescriptorFactory(private val context: Context) {
    fun create(identity: InstallationIdentity): DeviceDescriptor {
        val metrics = context.resources.displayMetrics
        // Any exception reading ANDROID_ID yields an empty string, which selects the fallback
        // below.
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull().orEmpty()
        return DeviceDescriptor(
            platform = "android",
            manufacturer = Build.MANUFACTURER.orEmpty(),
            model = Build.MODEL.orEmpty(),
            vendorDeviceId = if (androidId.isNotBlank()) "android:$androidId" else "wtv-install:${identity.installationUuid}",
            osName = "Android",
            osVersion = Build.VERSION.RELEASE.orEmpty(),
            displayWidth = metrics.widthPixels,
            displayHeight = metrics.heightPixels,
            modelCode = Build.DEVICE.orEmpty(),
            firmware = Build.DISPLAY.orEmpty()
        )
    }
}
