package app.welcometv.player.host

import android.app.Activity
import android.app.ActivityManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import app.welcometv.stubs.AndroidKeyStoreStandIn
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import java.time.Duration
import java.util.Collections
import java.util.WeakHashMap

/**
 * The Android TV that Robolectric plays for the host and the tests: its key store (the stand-in),
 * a wired network with internet, storage and memory figures, and WebViews that report a loaded
 * page as finished, as a real one does. step() keeps the paused main looper in step with real time.
 */
object TvDevice {
    private const val AVC_DECODER = "c2.android.avc.decoder"
    private val finishedPages = WeakHashMap<WebView, Any>()
    private val availableTextures = Collections.newSetFromMap(WeakHashMap<TextureView, Boolean>())

    fun setUp() {
        AndroidKeyStoreStandIn.register()
        val app = RuntimeEnvironment.getApplication()
        setOnline(true)
        ShadowStatFs.registerStats(app.filesDir, 2_000_000, 1_000_000, 1_000_000)
        val memory = ActivityManager.MemoryInfo().apply { totalMem = 2L shl 30; availMem = 1L shl 30 }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
        // An H.264 decoder: Robolectric's codec copies each access unit through as the frame.
        ShadowMediaCodecList.reset()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(AVC_DECODER).setIsEncoder(false).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC) })
                    .setIsEncoder(false)
                    .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                        profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                        level = MediaCodecInfo.CodecProfileLevel.AVCLevel51
                    }))
                    .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
                    .build(),
            ).build(),
        )
        ShadowMediaCodec.addDecoder(AVC_DECODER, ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, output -> output.put(input) })
    }

    /** Sets whether the active (ethernet) network has internet, and tells registered callbacks. */
    fun setOnline(online: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val network = cm.activeNetwork
        shadowOf(cm).setNetworkCapabilities(network, caps)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(network, caps) }
    }

    /** Runs stepMs of main-looper time and waits as long in real time, then finishes page loads. */
    fun step(activity: Activity?, stepMs: Long = 50L) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        Thread.sleep(stepMs)
        activity?.window?.decorView?.let(::finishPageLoads)
    }

    private fun finishPageLoads(view: View) {
        if (view is TextureView) {
            // A real TextureView gets its surface once it is drawn; PlayerView's player waits for it.
            if (view.isShown && availableTextures.add(view)) {
                view.surfaceTextureListener?.onSurfaceTextureAvailable(SurfaceTexture(1), 1920, 1080)
            }
        } else if (view is WebView) {
            val load = shadowOf(view).lastLoadDataWithBaseURL ?: return
            if (finishedPages[view] !== load) {
                finishedPages[view] = load
                shadowOf(view).webViewClient?.onPageFinished(view, load.historyUrl ?: load.baseUrl)
            }
        } else if (view is ViewGroup) {
            for (i in 0 until view.childCount) finishPageLoads(view.getChildAt(i))
        }
    }
}
