/*
 * Watches connectivity through a ConnectivityManager callback and, on each callback event and once
 * at start, builds a NetworkSnapshot and pushes it into RuntimeStateStore. The online flag comes
 * from the active network's internet capability, the transport from ordered transport checks, and
 * the local IP from the first IPv4 address on an up, non-loopback interface. lastOnline keeps the
 * previous online flag so onOnlineRestored fires only on a false-to-true change while started. The
 * started flag makes repeated start or stop calls do nothing.
 */
package app.welcometv.player.runtime

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import java.net.Inet4Address
import java.net.NetworkInterface
import java.time.Instant

/**
 * Tracks connectivity, publishes network snapshots to the runtime state store
 * and notifies when the device comes back online.
 */
class NetworkMonitor(
    context: Context,
    private val stateStore: RuntimeStateStore,
    private val onOnlineRestored: () -> Unit = {},
) {
    private val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Null until the first publish, so the first snapshot never counts as a restoration, even when
    // online.
    private var lastOnline: Boolean? = null
    private var started = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = publish()
        override fun onLost(network: Network) = publish()
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) = publish()
    }

    fun start() {
        if (started) return
        started = true
        // Registration failures are swallowed; publish still runs so the store gets an initial
        // snapshot.
        runCatching {
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            cm.registerNetworkCallback(request, callback)
        }
        publish()
    }

    fun stop() {
        if (!started) return
        started = false
        runCatching { cm.unregisterNetworkCallback(callback) }
    }

    fun current(): NetworkSnapshot = buildSnapshot()

    private fun publish() {
        val snapshot = buildSnapshot()
        stateStore.updateNetwork(snapshot)
        val previous = lastOnline
        lastOnline = snapshot.online
        // Example: previous false, then online true while started, fires the callback; previous
        // null or true does not, and a late event after stop is ignored.
        if (started && snapshot.online && previous == false) {
            runCatching { onOnlineRestored() }
        }
    }

    private fun buildSnapshot(): NetworkSnapshot {
        val active = cm.activeNetwork
        val caps = active?.let { cm.getNetworkCapabilities(it) }
        val hasInternet = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        val transport = when {
            caps == null -> if (hasInternet) "unknown" else "none"
            // Order decides ties: a network with both ethernet and wifi reports ethernet, and vpn
            // only when no physical transport matched.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            hasInternet -> "other"
            else -> "none"
        }
        return NetworkSnapshot(
            online = hasInternet,
            transport = transport,
            localIp = firstLocalIpv4(),
            updatedAt = Instant.now().toString(),
        )
    }

    // Yields an empty string when no address is found or any lookup throws.
    private fun firstLocalIpv4(): String =
        runCatching {
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .asSequence()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { ni -> ni.inetAddresses.toList().asSequence() }
                .filterIsInstance<Inet4Address>()
                .map { it.hostAddress ?: "" }
                .firstOrNull { it.isNotBlank() }
                .orEmpty()
        }.getOrDefault("")
}
