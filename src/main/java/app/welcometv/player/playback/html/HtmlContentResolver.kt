/*
 * Turns an HTML playback item into a PreparedHtml ready to render, using inline manifest HTML, a
 * freshly downloaded document or a cached snapshot. prepare reads the existing snapshot and the
 * connectivity state first. It then tries inline content, then a remote fetch when online, and
 * finally a complete cached snapshot. Inline and fetched HTML are written through
 * HtmlCacheRepository before use, and every returned document passes through
 * HtmlCompatibility.apply.
 */
package app.welcometv.player.playback.html

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.welcometv.player.config.AppConfig
import app.welcometv.player.playback.PlaybackItem
import java.net.HttpURLConnection
import java.net.URL

internal class HtmlContentResolver(
    context: Context,
    private val cache: HtmlCacheRepository,
) {
    private val appContext = context.applicationContext

    /**
     * When no usable source remains this throws IllegalStateException instead of returning a
     * value, so callers must handle failure.
     */
    fun prepare(item: PlaybackItem, manifestVersion: String): PreparedHtml {
        require(item.type == "html") { "HTML resolver received non-HTML slide." }
        // A blank htmlKey falls back to slide and position, so slideId 7 at position 2 gives
        // "slide:7:2".
        val htmlKey = item.htmlKey.ifBlank { "slide:${item.slideId}:${item.position}" }
        val sourceUrl = item.htmlUrl
        val snapshotKey = cache.snapshotKey(htmlKey, sourceUrl)
        // This is read before any save, so the offline fallback further down sees the snapshot as
        // it was when the call began.
        val existing = cache.snapshot(snapshotKey)
        val online = isOnline()
        // When every field is blank, the label ends as a generated name such as "HTML slide 7".
        val label = item.htmlLabel.ifBlank {
            item.provider.ifBlank { sourceUrl.ifBlank { "HTML slide ${item.slideId}" } }
        }

        // Inline manifest HTML wins over html_url even when online, so no network fetch happens
        // for it.
        if (item.htmlContent.isNotBlank()) {
            val snapshot = cache.saveDocument(
                key = snapshotKey,
                manifestVersion = manifestVersion,
                slideId = item.slideId,
                htmlKey = item.htmlKey,
                label = label,
                sourceUrl = sourceUrl,
                baseUrl = item.htmlBaseUrl.ifBlank { sourceUrl.ifBlank { "https://html.snapshot.example/" } },
                html = item.htmlContent,
                existing = existing,
            )
            // Offline, inline HTML is only usable once its referenced resources are cached as well.
            if (!online && !cache.isComplete(snapshot) && (snapshot.resourceCount > 0 || snapshot.cacheState != "READY")) {
                // An offline snapshot with no resources whose cacheState is "READY" is still
                // accepted even if isComplete returns false.
                throw IllegalStateException("Inline HTML snapshot is not fully cached for offline playback.")
            }
            return PreparedHtml(
                snapshotKey = snapshotKey,
                html = HtmlCompatibility.apply(snapshot.html),
                baseUrl = snapshot.baseUrl,
                sourceUrl = sourceUrl,
                label = label,
                source = if (online) "INLINE_MANIFEST" else "LOCAL_SNAPSHOT",
                wasOfflineFallback = !online,
            )
        }

        // This is reached only when the inline HTML is blank.
        if (sourceUrl.isBlank()) throw IllegalStateException("HTML slide contains neither inline HTML nor html_url.")

        if (online) {
            // The return inside onSuccess exits prepare directly, while a failed fetch is dropped
            // here and falls through to the cached snapshot.
            fetchDocument(sourceUrl).onSuccess { fetchedHtml ->
                val snapshot = cache.saveDocument(
                    key = snapshotKey,
                    manifestVersion = manifestVersion,
                    slideId = item.slideId,
                    htmlKey = item.htmlKey,
                    label = label,
                    sourceUrl = sourceUrl,
                    baseUrl = item.htmlBaseUrl.ifBlank { sourceUrl },
                    html = fetchedHtml,
                    existing = existing,
                )
                return PreparedHtml(
                    snapshotKey = snapshotKey,
                    html = HtmlCompatibility.apply(snapshot.html),
                    baseUrl = snapshot.baseUrl,
                    sourceUrl = sourceUrl,
                    label = label,
                    source = "REMOTE_REFRESH",
                    wasOfflineFallback = false,
                )
            }
        }

        // Incomplete snapshots count as missing, so a partially cached document is never played.
        val cached = existing?.takeIf(cache::isComplete)
            ?: throw IllegalStateException("Remote HTML is unavailable and no complete local snapshot exists.")
        return PreparedHtml(
            snapshotKey = snapshotKey,
            html = HtmlCompatibility.apply(cached.html),
            baseUrl = cached.baseUrl,
            sourceUrl = sourceUrl,
            label = label,
            source = "LOCAL_SNAPSHOT",
            wasOfflineFallback = true,
        )
    }

    /**
     * Any exception, including a non-2xx status, becomes a failed Result instead of reaching
     * prepare.
     */
    private fun fetchDocument(url: String): Result<String> = runCatching {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = AppConfig.HTML_DOCUMENT_TIMEOUT_MS
        connection.readTimeout = AppConfig.HTML_DOCUMENT_TIMEOUT_MS
        connection.requestMethod = "GET"
        connection.instanceFollowRedirects = true
        connection.setRequestProperty("Accept", "text/html,application/xhtml+xml;q=0.9,*/*;q=0.1")
        connection.setRequestProperty("User-Agent", "WelcomeTV-Android/${AppConfig.appVersion}")
        try {
            val code = connection.responseCode
            if (code !in 200..299) throw IllegalStateException("HTML document returned HTTP $code.")
            // The body is decoded as UTF-8 whatever charset the server declares.
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            // This runs on both success and failure, so the connection is released either way.
            connection.disconnect()
        }
    }

    /**
     * Online here only means the active network exists and advertises internet capability; it does
     * not prove the host is reachable.
     */
    fun isOnline(): Boolean {
        val connectivity = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetwork ?: return false
        val capabilities = connectivity.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
