package app.welcometv.player.provisioning

import android.content.Context
import android.os.Build
import android.provider.Settings
import app.welcometv.player.core.DeviceDescriptor
import app.welcometv.player.core.InstallationIdentity

class AndroidDeviceDescriptorFactory(private val context: Context) {
    fun create(identity: InstallationIdentity): DeviceDescriptor {
        val metrics = context.resources.displayMetrics
        // A failed ANDROID_ID lookup becomes an empty string. An empty id falls back to the
        // installation UUID, so hardwareId is never just a prefix.
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull().orEmpty()
        return DeviceDescriptor(
            deviceFamily = "android",
            vendor = Build.MANUFACTURER.orEmpty(),
            model = Build.MODEL.orEmpty(),
            hardwareId = if (androidId.isNotBlank()) "android:$androidId" else "wtv-install:${identity.installationUuid}",
            os = "Android",
            osVersion = Build.VERSION.RELEASE.orEmpty(),
            resolutionWidth = metrics.widthPixels,
            resolutionHeight = metrics.heightPixels,
            device = Build.DEVICE.orEmpty(),
            osBuild = Build.DISPLAY.orEmpty()
        )
    }
}
