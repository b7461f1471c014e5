/*
 * Builds a one-off snapshot of device health for reporting. It reads memory from ActivityManager,
 * storage from StatFs, network fields from the RuntimeStateStore's current state and device
 * identity from Build. Each system query runs inside runCatching, so a failing source leaves its
 * fields null or its list empty and never throws.
 */
package app.welcometv.player.reporter

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.StatFs
import app.welcometv.player.runtime.RuntimeStateStore
import app.welcometv.player.util.IsoTime
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

class AndroidTelemetry(
    context: Context,
    private val stateStore: RuntimeStateStore,
) {
    private val appContext = context.applicationContext

    fun collect(): AndroidTelemetrySnapshot {
        val state = stateStore.current()
        val memInfo = runCatching {
            val manager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            ActivityManager.MemoryInfo().also(manager::getMemoryInfo)
        }.getOrNull()
        // StatFs on filesDir measures the volume that holds the app's private storage.
        val stat = runCatching { StatFs(appContext.filesDir.absolutePath) }.getOrNull()
        // Fall back to the last known address when no interface could be enumerated
        val ips = allLocalIps().ifEmpty { listOfNotNull(state.network.localIp.takeIf { it.isNotBlank() }) }
        // Used RAM is total minus available, floored at zero. Disk sizes are fractional gibibytes:
        // 8589934592 free bytes gives diskFreeGb 8.0. ethLinkDetected repeats the online flag only
        // when the transport is ethernet and is null otherwise.
        return AndroidTelemetrySnapshot(
            collectedAt = IsoTime.now(),
            ramTotalMb = memInfo?.totalMem?.div(1024L * 1024L),
            ramUsedMb = memInfo?.let { (it.totalMem - it.availMem).coerceAtLeast(0L) / (1024L * 1024L) },
            diskTotalGb = stat?.totalBytes?.toDouble()?.div(1024 * 1024 * 1024),
            diskFreeGb = stat?.availableBytes?.toDouble()?.div(1024 * 1024 * 1024),
            netType = state.network.transport,
            localIps = ips,
            ethLinkDetected = if (state.network.transport == "ethernet") state.network.online else null,
            manufacturer = Build.MANUFACTURER.orEmpty(),
            model = Build.MODEL.orEmpty(),
            osName = "Android",
            osVersion = Build.VERSION.RELEASE.orEmpty(),
            apiLevel = Build.VERSION.SDK_INT,
        )
    }

    /**
     * Keeps at most eight distinct non-loopback addresses from interfaces that are up. The sort is
     * stable, so each address family keeps its enumeration order. Any exception gives an empty
     * list, and collect then falls back to the stored address.
     */
    private fun allLocalIps(): List<String> =
        runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .asSequence()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { nic -> Collections.list(nic.inetAddresses).asSequence() }
                .filterNot { it.isLoopbackAddress }
                // IPv4 addresses first; the scope suffix is stripped from IPv6 ones
                .sortedBy { if (it is Inet4Address) 0 else 1 }
                .mapNotNull { it.hostAddress?.substringBefore('%') }
                .filter { it.isNotBlank() }
                .distinct()
                .take(8)
                .toList()
        }.getOrDefault(emptyList())
}
