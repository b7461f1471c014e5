/*
 * Loads prepared HTML slides into the WebViews supplied by a PlaybackSurface and reports, per
 * generation, when each page is ready or has failed. prepare resolves the document and reads cache
 * metadata on a single worker thread, then on the main thread picks a WebView index, stores a
 * Session for it and loads the HTML. While the page loads, the WebViewClient routes GET http(s)
 * subresources through intercept, which serves them from the snapshot cache or the network and
 * counts in-flight requests and failures on the Session. onPageFinished starts scheduleReadyCheck,
 * which waits for requests to drain, records the capture in the cache and calls onReady. Renderer
 * crashes and main-frame errors end a session with onError instead, and release must come last
 * because every public method does nothing afterwards.
 */
package app.welcometv.player.playback.html

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color as AndroidColor
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import app.welcometv.player.config.AppConfig
import app.welcometv.player.playback.PlaybackItem
import app.welcometv.player.playback.PlaybackSurface
import app.welcometv.player.storage.db.HtmlResourceEntity

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * onSnapshot is called synchronously with every state published, and currentSnapshot returns the
 * most recent one.
 */
class HtmlRenderer(
    context: Context,
    private val surface: PlaybackSurface,
    private val onSnapshot: (HtmlRuntimeSnapshot) -> Unit = {}
) {
    // Each callback carries the generation passed to prepare, so a result can be matched to the
    // request that produced it; onReady also gives the index of the WebView now holding the page.
    interface Listener {
        fun onReady(generation: Long, webViewIndex: Int)
        fun onError(generation: Long, message: String)
    }

    private val appContext = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    // One thread runs document resolution and cache writes in submission order, off the main
    // thread.
    private val worker = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "wtv-html-document") }
    private val cache = HtmlCacheRepository(appContext)
    private val resolver = HtmlContentResolver(appContext, cache)
    // Sessions are keyed by WebView index, and a new prepare on the same index replaces the entry;
    // callbacks compare by identity to detect that they belong to a replaced session.
    private val sessions = ConcurrentHashMap<Int, Session>()
    // Volatile because the worker thread, the WebView request thread and the main thread all read
    // it.
    @Volatile
    private var released = false
    @Volatile
    private var snapshot = HtmlRuntimeSnapshot()

    init {
        // Each WebView is configured once, and its index is captured by its clients to look up the
        // matching session.
        surface.htmlViews.forEachIndexed(::configure)
    }

    fun currentSnapshot(): HtmlRuntimeSnapshot = snapshot

    fun prepare(
        item: PlaybackItem,
        manifestVersion: String,
        generation: Long,
        foreground: Boolean,
        listener: Listener
    ) {
        if (released) return

        // Falls back through label, provider and URL; with htmlLabel blank and provider "Lobby"
        // the label is "Lobby", and with all three blank it is "HTML slide".
        val label = item.htmlLabel.ifBlank {
            item.provider.ifBlank { item.htmlUrl.ifBlank { "HTML slide" } }
        }
        publish(
            HtmlRuntimeSnapshot(
                state = HtmlRuntimeState.PREPARING,
                label = label,
                source = "PREPARING",
                cacheState = "CHECKING"
            )
        )

        // Any exception from resolving or reading the cache is captured by runCatching and handled
        // on the main thread as a failure.
        worker.execute {
            val result = runCatching {
                val prepared = resolver.prepare(item, manifestVersion)
                PreparedWithCache(prepared, readCacheSummary(prepared.snapshotKey))
            }

            main.post {
                // release may have run while the worker was busy, so the result is dropped.
                if (released) return@post
                result
                    .onSuccess { (prepared, cacheSummary) ->
                        val index = surface.nextHtmlIndex()
                        val session = Session(
                            generation = generation,
                            prepared = prepared,
                            listener = listener,
                            online = resolver.isOnline()
                        )
                        sessions[index] = session

                        publish(
                            HtmlRuntimeSnapshot(
                                state = if (prepared.wasOfflineFallback) HtmlRuntimeState.LOCAL_CACHE else HtmlRuntimeState.ONLINE,
                                label = prepared.label,
                                source = prepared.source,
                                cacheState = cacheSummary.cacheState,
                                resourceCount = cacheSummary.resourceCount,
                                lastSuccessAt = cacheSummary.lastSuccessAt,
                                lastError = cacheSummary.lastError
                            )
                        )

                        val webView = surface.htmlViews[index]
                        // A background prepare loads the page paused, so it does not run until
                        // activate or onForeground resumes it.
                        if (foreground) webView.onResume() else webView.onPause()
                        // Relative URLs in the HTML resolve against the prepared base URL or a
                        // fixed placeholder; the history URL is null when sourceUrl is blank.
                        webView.loadDataWithBaseURL(
                            prepared.baseUrl.ifBlank { "https://html.signageplayer.example/" },
                            prepared.html,
                            "text/html",
                            "UTF-8",
                            prepared.sourceUrl.takeIf { it.isNotBlank() }
                        )
                    }
                    .onFailure { error ->
                        val message = error.message ?: "HTML preparation failed."
                        // Copying the last snapshot keeps its label and source; no session is
                        // stored and no index is taken.
                        publish(snapshot.copy(state = HtmlRuntimeState.ERROR, lastError = message))
                        listener.onError(generation, message)
                    }
            }
        }
    }

    // Resumes only the WebView at index and pauses all others, so an index out of range pauses
    // every view.
    fun activate(index: Int) {
        if (released) return
        surface.htmlViews.forEachIndexed { itemIndex, webView ->
            if (itemIndex == index) webView.onResume() else webView.onPause()
        }
    }

    // Unlike onBackground, only views that are currently visible are paused.
    fun pauseVisible() {
        if (released) return
        surface.htmlViews.forEach { webView ->
            if (webView.visibility == android.view.View.VISIBLE) webView.onPause()
        }
    }

    fun onForeground() {
        if (released) return
        surface.htmlViews.forEach { webView ->
            if (webView.visibility == android.view.View.VISIBLE) webView.onResume()
        }
    }

    fun onBackground() {
        if (released) return
        surface.htmlViews.forEach { it.onPause() }
    }

    fun stopLoading() {
        if (released) return
        surface.htmlViews.forEach { it.stopLoading() }
    }

    // Idempotent; shutdownNow stops the worker, and posts already queued on the main thread check
    // released. Each teardown step runs in its own runCatching so one failure does not skip the
    // rest.
    fun release() {
        if (released) return
        released = true
        worker.shutdownNow()
        sessions.clear()
        surface.htmlViews.forEach { webView ->
            runCatching { webView.stopLoading() }
            runCatching { webView.loadUrl("about:blank") }
            runCatching { webView.clearHistory() }
            runCatching { webView.removeAllViews() }
            runCatching { webView.destroy() }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configure(index: Int, webView: WebView) {
        webView.setBackgroundColor(AndroidColor.BLACK)
        webView.isFocusable = false
        webView.isFocusableInTouchMode = false
        // Returning true consumes every touch, and the view never takes focus, so the page cannot
        // be interacted with.
        webView.setOnTouchListener { _, _ -> true }

        // WebView's own HTTP cache is disabled so subresources come through intercept and the
        // snapshot cache; file and content URLs, popups and autoplay without a gesture are
        // refused.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            mediaPlaybackRequiresUserGesture = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode = WebSettings.LOAD_NO_CACHE
            useWideViewPort = false
            loadWithOverviewMode = false
            textZoom = 100
            builtInZoomControls = false
            displayZoomControls = false
        }
        // Ensures no JavaScript interface is exposed under these names.
        webView.removeJavascriptInterface("searchBoxJavaBridge_")
        webView.removeJavascriptInterface("accessibility")
        webView.removeJavascriptInterface("accessibilityTraversal")
        webView.webChromeClient = object : WebChromeClient() {
            // Returning false refuses every request to open a new window.
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean = false
        }
        // Downloads started by the page are ignored.
        webView.setDownloadListener { _, _, _, _, _ -> }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                // True cancels every main-frame navigation the page attempts, while subframe
                // navigations load normally; the initial loadDataWithBaseURL does not pass through
                // here.
                return request.isForMainFrame
            }

            // Runs on a WebView background thread, which is why Session uses atomics; non-GET
            // requests and views with no session load without interception.
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                val session = sessions[index] ?: return null
                if (request.method != "GET") return null
                return intercept(session, request.url)
            }

            override fun onPageFinished(view: WebView, url: String) {
                val session = sessions[index] ?: return
                // Starts the ready check for the session currently bound to this view.
                scheduleReadyCheck(index, session, attempt = 0)
            }

            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail
            ): Boolean {
                // Removing the session first means later callbacks for this index find nothing and
                // the ready check stops.
                val session = sessions.remove(index)
                val message = "HTML WebView renderer process gone (crashed=${detail.didCrash()})."
                publish(snapshot.copy(state = HtmlRuntimeState.ERROR, lastError = message))
                // The delivered flag ensures only one of onReady or onError is sent per session;
                // the failure is written to the cache on the worker before the listener hears of
                // it.
                if (session != null && session.delivered.compareAndSet(false, true)) {
                    val failures = session.failures.incrementAndGet()
                    submitCacheWork {
                        runCatching {
                            cache.markCapture(session.prepared.snapshotKey, ready = false, failures, message)
                        }
                        main.post {
                            if (!released) session.listener.onError(session.generation, message)
                        }
                    }
                }
                // The dead view is detached and destroyed on a later main-loop pass, and returning
                // true tells the system the crash was handled.
                main.post {
                    runCatching { (view.parent as? ViewGroup)?.removeView(view) }
                    runCatching { view.destroy() }
                }
                return true
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                val session = sessions[index] ?: return
                // Only main-frame errors end the session here; subresource failures are counted in
                // intercept.
                if (request.isForMainFrame && session.delivered.compareAndSet(false, true)) {
                    val message = "HTML main document WebView error: ${error.description}"
                    val failures = session.failures.incrementAndGet()
                    publish(snapshot.copy(state = HtmlRuntimeState.ERROR, lastError = message))
                    submitCacheWork {
                        runCatching {
                            cache.markCapture(session.prepared.snapshotKey, ready = false, failures, message)
                        }
                        main.post {
                            if (!released) session.listener.onError(session.generation, message)
                        }
                    }
                }
            }
        }
    }

    // Serves http(s) subresources from the snapshot cache, refreshing them from the network when online.
    private fun intercept(session: Session, uri: Uri): WebResourceResponse? {
        // Only http and https are handled; other schemes return null and the WebView loads them
        // itself.
        if (uri.scheme?.lowercase(Locale.ROOT) !in setOf("http", "https")) return null
        val url = uri.toString()
        session.requested.incrementAndGet()
        // inflight is decremented in finally, so the ready check sees completion even if a step
        // throws.
        session.inflight.incrementAndGet()
        try {
            val cached = cache.resource(session.prepared.snapshotKey, url)
            val cachedFile = cache.cachedFile(cached)
            // A cached file is served when offline regardless of age, or when online only if still
            // fresh; online with a stale entry falls through to a network fetch.
            if (cached != null && cachedFile != null && (!session.online || cache.resourceIsFresh(cached))) {
                return responseFromFile(cached.mimeType, cached.encoding, cachedFile.absolutePath)
            }

            if (!session.online) {
                session.failures.incrementAndGet()
                // Offline with no cached copy returns a 503 and counts a failure.
                return errorResponse(503, "Offline", "Required HTML resource is not cached.")
            }

            val networkResult = runCatching { fetchResource(session.prepared.snapshotKey, url) }.getOrNull()
            if (networkResult != null) {
                return responseFromFile(networkResult.mimeType, networkResult.encoding, networkResult.localPath)
            }

            // If the fetch fails, a stale cached copy is still served before giving up.
            if (cached != null && cachedFile != null) {
                return responseFromFile(cached.mimeType, cached.encoding, cachedFile.absolutePath)
            }

            // Returning null lets the WebView attempt the request itself, but it is still counted
            // as a failure.
            session.failures.incrementAndGet()
            return null
        } finally {
            session.inflight.decrementAndGet()
        }
    }

    // Downloads one resource into memory, saves it to the snapshot cache and returns the stored
    // entity, whose localPath intercept serves; any non-2xx status or oversize body throws.
    private fun fetchResource(snapshotKey: String, url: String): HtmlResourceEntity {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = AppConfig.HTML_RESOURCE_TIMEOUT_MS
            connection.readTimeout = AppConfig.HTML_RESOURCE_TIMEOUT_MS
            connection.requestMethod = "GET"
            connection.instanceFollowRedirects = true
            connection.setRequestProperty("Accept", "*/*")
            connection.setRequestProperty("User-Agent", "SignagePlayer-Android/${AppConfig.appVersion}")
            val status = connection.responseCode
            if (status !in 200..299) {
                throw IllegalStateException("HTML resource returned HTTP $status.")
            }
            // contentLength is -1 when the length is unknown, which passes this check, so the byte
            // count in the read loop enforces the limit too.
            if (connection.contentLength > AppConfig.HTML_MAX_RESOURCE_BYTES) {
                throw IllegalStateException("HTML resource exceeds cache size limit.")
            }

            val bytes = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(32 * 1024)
                var total = 0L
                while (true) {
                    val read = input.read(buffer).takeIf { it >= 0 } ?: break
                    total += read
                    if (total > AppConfig.HTML_MAX_RESOURCE_BYTES) {
                        throw IllegalStateException("HTML resource exceeds cache size limit.")
                    }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }

            // For "text/css; charset=utf-8" this stores mimeType "text/css" and encoding "utf-8";
            // without a header both are empty and responseFromFile supplies defaults.
            val contentType = connection.contentType.orEmpty()
            return cache.saveResource(
                key = snapshotKey,
                url = url,
                bytes = bytes,
                mimeType = contentType.substringBefore(';').trim(),
                encoding = Regex("charset=([^;]+)", RegexOption.IGNORE_CASE)
                    .find(contentType)
                    ?.groupValues
                    ?.getOrNull(1)
                    ?.trim()
                    .orEmpty(),
                etag = connection.getHeaderField("ETag").orEmpty(),
                lastModified = connection.getHeaderField("Last-Modified").orEmpty()
            )
        } finally {
            connection.disconnect()
        }
    }

    // Waits briefly for in-flight resource requests before reporting the page as ready.
    private fun scheduleReadyCheck(index: Int, session: Session, attempt: Int) {
        // Stops if released, if the view now holds a different session, or if an error or earlier
        // check already delivered.
        if (released || sessions[index] !== session || session.delivered.get()) return
        // Rechecks every 100 ms for up to nine retries, so about 900 ms at most; after that the
        // page is reported even with requests still in flight.
        if (session.inflight.get() > 0 && attempt < 9) {
            main.postDelayed({ scheduleReadyCheck(index, session, attempt + 1) }, 100L)
            return
        }

        // The compare-and-set settles races with the error paths, which use the same flag.
        if (!session.delivered.compareAndSet(false, true)) return
        val failures = session.failures.get()
        // Any failure makes the result PARTIAL; with 2 failures the message is "2 HTML resource
        // request(s) failed.".
        val complete = failures == 0
        val message = if (complete) "" else "$failures HTML resource request(s) failed."
        submitCacheWork {
            val result = runCatching {
                cache.markCapture(session.prepared.snapshotKey, complete, failures, message)
                readCacheSummary(session.prepared.snapshotKey)
            }
            main.post {
                if (released || sessions[index] !== session) return@post
                // If recording the capture fails, the page is still reported ready, with cache
                // state PARTIAL and the error as lastError.
                val summary = result.getOrElse {
                    CacheSummary(
                        cacheState = "PARTIAL",
                        lastError = "HTML cache metadata update failed: ${it.message ?: it.javaClass.simpleName}"
                    )
                }
                publish(
                    HtmlRuntimeSnapshot(
                        state = if (complete) HtmlRuntimeState.READY else HtmlRuntimeState.PARTIAL,
                        label = session.prepared.label,
                        source = session.prepared.source,
                        cacheState = summary.cacheState,
                        resourceFailures = failures,
                        resourceCount = summary.resourceCount,
                        lastSuccessAt = summary.lastSuccessAt,
                        lastError = summary.lastError.ifBlank { message }
                    )
                )
                // onReady is sent for both complete and partial pages; the published state tells
                // them apart.
                session.listener.onReady(session.generation, index)
            }
        }
    }

    // A missing snapshot row yields empty strings, and resourceCount is the number of resources
    // cached under the key.
    private fun readCacheSummary(snapshotKey: String): CacheSummary {
        val snapshot = cache.snapshot(snapshotKey)
        val resources = cache.resources(snapshotKey)
        return CacheSummary(
            cacheState = snapshot?.cacheState.orEmpty(),
            resourceCount = resources.size,
            lastSuccessAt = snapshot?.lastSuccessAt.orEmpty(),
            lastError = snapshot?.lastError.orEmpty()
        )
    }

    // runCatching absorbs the rejection thrown once the worker is shut down, and the block is
    // skipped if release happens before it runs.
    private fun submitCacheWork(block: () -> Unit) {
        if (released) return
        runCatching {
            worker.execute {
                if (!released) block()
            }
        }
    }

    // The file is opened immediately, and blank MIME type or encoding fall back to
    // application/octet-stream and UTF-8.
    private fun responseFromFile(mime: String, encoding: String, path: String): WebResourceResponse {
        return WebResourceResponse(
            mime.ifBlank { "application/octet-stream" },
            encoding.ifBlank { "UTF-8" },
            FileInputStream(path)
        )
    }

    // The plain-text body carries the message, and no-store keeps the error response from being
    // cached.
    private fun errorResponse(status: Int, reason: String, message: String): WebResourceResponse {
        return WebResourceResponse(
            "text/plain",
            "UTF-8",
            status,
            reason,
            mapOf("Cache-Control" to "no-store"),
            ByteArrayInputStream(message.toByteArray(Charsets.UTF_8))
        )
    }

    // Stores the value before notifying, so a callback reading currentSnapshot sees it.
    private fun publish(value: HtmlRuntimeSnapshot) {
        snapshot = value
        onSnapshot(value)
    }

    // Per-load state shared by the main thread and the request thread; failures counts subresource
    // misses and terminal errors, inflight counts open intercepts, and delivered guards the single
    // onReady or onError.
    private data class Session(
        val generation: Long,
        val prepared: PreparedHtml,
        val listener: Listener,
        val online: Boolean,
        val requested: AtomicInteger = AtomicInteger(),
        val failures: AtomicInteger = AtomicInteger(),
        val inflight: AtomicInteger = AtomicInteger(),
        val delivered: AtomicBoolean = AtomicBoolean(false)
    )

    // Empty defaults stand for metadata that is absent or could not be read.
    private data class CacheSummary(
        val cacheState: String = "",
        val resourceCount: Int = 0,
        val lastSuccessAt: String = "",
        val lastError: String = ""
    )

    // Carries the prepared document and its cache metadata from the worker to the main thread.
    private data class PreparedWithCache(
        val prepared: PreparedHtml,
        val cache: CacheSummary
    )
}
