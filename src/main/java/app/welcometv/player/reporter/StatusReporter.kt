/*
 * Sends periodic status heartbeats for an Android player to a shared HTTP status API and keeps a
 * readable snapshot of how reporting is going. StatusReporter subscribes to RuntimeStateStore and
 * runs every report on one background thread: it picks a reporting identity, builds a JSON payload
 * from runtime state and AndroidTelemetry, checks for a token and the network, then POSTs with
 * bounded retries. Each outcome replaces the immutable snapshot and schedules the next run.
 * start() must come first, since schedule() and performReport() do nothing until it runs, and
 * shutdown() ends the reporter for good.
 */
package app.welcometv.player.reporter

import android.content.Context
import android.os.SystemClock
import app.welcometv.player.config.AppConfig
import app.welcometv.player.runtime.RuntimeStateSnapshot
import app.welcometv.player.runtime.RuntimeStateStore
import app.welcometv.player.util.IsoTime
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Compatibilni Android status reporter.
 *
 * Payload gradi korišćenjem postojećeg shared WTV status API kontrakta.
 */
class StatusReporter(
    context: Context,
    private val runtimeState: RuntimeStateStore,
) {
    /**
     * The application context is held so the reporter can outlive the Context passed in without
     * keeping it alive.
     */
    private val appContext: Context = context.applicationContext
    private val telemetry = AndroidTelemetry(appContext, runtimeState)
    private val tokenStore = ReporterTokenStore(appContext)
    /**
     * A single named thread runs every report, so reports never overlap on the executor and each
     * state update happens in run order.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "wtv-status-reporter")
    }
    /**
     * Set while performReport is between its guard and its finally block, so a second run entering
     * then returns at once.
     */
    private val sending = AtomicBoolean(false)
    /**
     * Uptime reported in the payload is measured from this instant, which is when the reporter was
     * constructed, not when the device booted.
     */
    private val startedAtMs = SystemClock.elapsedRealtime()

    @Volatile private var started = false
    @Volatile private var destroyed = false
    /**
     * Replaced as a whole with copy() and never mutated, so currentSnapshot() from another thread
     * sees one complete state. The endpoint is fixed at construction, while requestOnce rebuilds
     * its URL on each call.
     */
    @Volatile private var snapshot = StatusReporterSnapshot(
        endpoint = AppConfig.reporterBaseUrl + "/api/player-status",
        scriptVersion = "2.0.0",
    )

    /**
     * Only the newest pending report is kept, because schedule() cancels the previous one before
     * storing the next.
     */
    private var scheduled: ScheduledFuture<*>? = null
    private var unsubscribe: (() -> Unit)? = null
    /**
     * Last seen "playerId|displayState" pair and network flag, used by onRuntimeStateChanged to
     * react only to changes. The empty and false starting values make the first identity, and the
     * first online state, count as changes.
     */
    private var lastIdentitySignature: String = ""
    private var lastOnline: Boolean = false

    fun currentSnapshot(): StatusReporterSnapshot = snapshot

    /**
     * Safe to call twice, and it is a no-op after shutdown. started is set before schedule()
     * because schedule() returns early while it is false; the subscription is made before the
     * immediate report is queued.
     */
    fun start() {
        if (destroyed || started) return
        started = true
        snapshot = snapshot.copy(
            state = "starting",
            reason = "Reporter service started · waiting for stable identity.",
            hasApiToken = tokenStore.resolve().isNotBlank(),
            nextReportInSeconds = 0,
        )
        unsubscribe = runtimeState.subscribe(::onRuntimeStateChanged)
        schedule(initialDelayMs = 0L)
    }

    /**
     * destroyed is set first so a report that is still sending sees it after the request and
     * leaves the stopped snapshot in place. shutdownNow also interrupts that running report.
     */
    fun shutdown() {
        if (destroyed) return
        destroyed = true
        started = false
        scheduled?.cancel(true)
        scheduled = null
        unsubscribe?.invoke()
        unsubscribe = null
        executor.shutdownNow()
        snapshot = snapshot.copy(state = "stopped", reason = "Reporter stopped.", nextReportInSeconds = 0)
    }

    /**
     * Queues an immediate report that replaces any pending one. The reason is recorded as the
     * snapshot's lastTrigger.
     */
    fun reportNow(reason: String = "manual") {
        if (!started || destroyed) return
        schedule(initialDelayMs = 0L, reason = reason)
    }

    /**
     * hasApiToken is refreshed on every call, but a new report is queued only when the store says
     * the token changed.
     */
    fun setApiToken(token: String): Boolean {
        val changed = tokenStore.set(token)
        snapshot = snapshot.copy(hasApiToken = tokenStore.resolve().isNotBlank())
        if (changed) reportNow("auth-changed")
        return changed
    }

    /**
     * Returns null when neither a stored player code nor an activation code exists; performReport
     * treats that as waiting for identity.
     */
    fun buildPayload(state: RuntimeStateSnapshot = runtimeState.current()): JSONObject? {
        val identity = reportingIdentity(state) ?: return null
        val hardware = telemetry.collect()
        val provisioning = state.provisioning
        val playback = state.playback
        val displayState = displayState(state, identity.assigned)
        // Filled only when the current item is a video in a "media_error" or "error" state, using
        // a default text if lastError is blank, or when lastError itself mentions video. Otherwise
        // the field is sent as JSON null.
        val legacyVideoError = when {
            playback.currentType.equals("video", ignoreCase = true) &&
                playback.state.wireValue in setOf("media_error", "error") -> playback.lastError.ifBlank { "Video playback error" }
            playback.lastError.contains("video", ignoreCase = true) -> playback.lastError
            else -> null
        }
        return JSONObject().apply {
            put("player_id", identity.playerId)
            put("script_version", "2.0.0")
            put("timestamp", IsoTime.now())
            putNullable("playlist", provisioning.slideshowId?.toString())
            putNullable("video_errors", legacyVideoError)
            put("temperature", JSONObject.NULL)
            put("uptime", appUptimeSeconds())
            put("cpu_usage", JSONObject.NULL)
            // Disk and RAM figures are written under two key names each, with the same value in
            // both.
            putNullable("disk_total_gb", hardware.diskTotalGb)
            putNullable("disk_free_gb", hardware.diskFreeGb)
            putNullable("disk_total", hardware.diskTotalGb)
            putNullable("disk_free", hardware.diskFreeGb)
            putNullable("ram_total_mb", hardware.ramTotalMb)
            putNullable("ram_used_mb", hardware.ramUsedMb)
            putNullable("ram_total", hardware.ramTotalMb)
            putNullable("ram_used", hardware.ramUsedMb)
            put("display_state", displayState)
            put("fan_percent", JSONObject.NULL)
            put("net_type", hardware.netType.ifBlank { "unknown" })
            put("net_local_ips", JSONArray(hardware.localIps))
            putNullable("wifi_ssid", hardware.wifiSsid)
            put("wifi_signal_dbm", JSONObject.NULL)
            put("wifi_bitrate", JSONObject.NULL)
            put("eth_speed", JSONObject.NULL)
            put("eth_duplex", JSONObject.NULL)
            putNullable("eth_link_detected", hardware.ethLinkDetected)
            put("platform", "android")
            put("app_version", AppConfig.appVersion)
            put("build_label", AppConfig.buildLabel)
            put("assignment_state", if (identity.assigned) "assigned" else "pending")
            // Counts as connected whenever any core success time has been recorded, no matter how
            // old.
            put("core_connected", provisioning.lastCoreSuccessAt.isNotBlank())
            put("core_base_url", AppConfig.coreBaseUrl)
            put("core_device_uuid", provisioning.coreDeviceUuid)
            put("player_uuid", provisioning.playerUuid)
            // Falls back to the reporting identity, which is the activation code while the player
            // is unassigned.
            put("player_code", provisioning.playerCode.ifBlank { identity.playerId })
            put("room_label", provisioning.roomLabel)
            putNullable("slideshow_id", provisioning.slideshowId)
            put("manifest_revision", playback.manifestVersion.ifBlank { provisioning.activeManifestVersion })
            put("config_revision", provisioning.configRevision)
            put("playback_state", playback.state.wireValue)
            put("playback_type", playback.currentType)
            put("playback_asset", playback.currentFilename)
            // Converts the zero-based index to one-based, so index 0 is sent as 1. A negative
            // index, and a slide count of 0 or less, are sent as JSON null.
            putNullable("playback_slide", playback.slideIndex.takeIf { it >= 0 }?.plus(1))
            putNullable("playback_slide_count", playback.slideCount.takeIf { it > 0 })
            put("playback_audio_mode", playback.audio.mode.wireValue)
            put("cache_state", provisioning.manifestSyncState)
            put("cache_assets", provisioning.assetsRequired)
            // Assets already cached and assets newly downloaded are summed; for example, 3 cached
            // plus 2 downloaded reports 5.
            put("cache_verified", provisioning.assetsCached + provisioning.assetsDownloaded)
            put("storage_backend", "android_private_files_room")
            put("lifecycle", state.lifecycle)
            put("display_state_runtime", displayState)
            put("device_manufacturer", hardware.manufacturer)
            put("device_model", hardware.model)
            put("android_version", hardware.osVersion)
            put("android_api_level", hardware.apiLevel)
            put("telemetry_source", "android_framework")
            put("telemetry_collected_at", hardware.collectedAt)
            put("ram_scope", "android_activity_manager")
            put("disk_scope", "android_app_filesystem")
            put("network_source", "android_connectivity_manager")
            put("last_error", playback.lastError.ifBlank { provisioning.lastErrorMessage })
        }
    }

    /**
     * Queues a report 100 ms later when the identity or display state changes to a non-empty
     * value, or when the network goes from offline to online. If both happen together, the trigger
     * is "network-restored". Losing the identity stores an empty signature without reporting, so
     * the identity coming back triggers again.
     */
    internal fun onRuntimeStateChanged(runtime: RuntimeStateSnapshot) {
        if (!started || destroyed) return
        val identity = reportingIdentity(runtime)
        val signature = identity?.let { "${it.playerId}|${displayState(runtime, it.assigned)}" }.orEmpty()
        val online = runtime.network.online
        if ((signature.isNotBlank() && signature != lastIdentitySignature) || (online && !lastOnline)) {
            schedule(
                initialDelayMs = 100L,
                reason = if (online && !lastOnline) "network-restored" else "identity-or-state-change",
            )
        }
        lastIdentitySignature = signature
        lastOnline = online
    }

    /**
     * Whole seconds are shown in the snapshot, so 100 ms appears as 0 and 1000 ms as 1.
     * cancel(false) drops a pending run but does not interrupt a report that is already running.
     */
    private fun schedule(initialDelayMs: Long, reason: String = "interval") {
        if (!started || destroyed) return
        scheduled?.cancel(false)
        snapshot = snapshot.copy(nextReportInSeconds = (initialDelayMs / 1000L).coerceAtLeast(0L))
        scheduled = executor.schedule(
            { performReport(reason = reason) },
            initialDelayMs.coerceAtLeast(0L),
            TimeUnit.MILLISECONDS,
        )
    }

    /**
     * Checks run in a fixed order: identity, then token, then network, then the send. Each early
     * exit records a state and schedules a retry: 1 s when waiting for identity, the normal
     * interval otherwise.
     */
    private fun performReport(reason: String) {
        if (!started || destroyed || !sending.compareAndSet(false, true)) return
        val startedAt = SystemClock.elapsedRealtime()
        try {
            val runtime = runtimeState.current()
            val payload = buildPayload(runtime)
            if (payload == null) {
                snapshot = snapshot.copy(
                    state = "waiting_identity",
                    reason = "Reporter active · waiting for activation code or assigned Player code.",
                    playerId = "",
                    displayState = "pending",
                    hasApiToken = tokenStore.resolve().isNotBlank(),
                    nextReportInSeconds = 1,
                    lastTrigger = reason,
                )
                schedule(initialDelayMs = 1_000L, reason = "waiting-identity")
                return
            }

            // These are read back from the payload so the snapshot matches what was sent.
            val playerId = payload.optString("player_id")
            val displayState = payload.optString("display_state", "pending")
            val token = tokenStore.resolve()
            if (token.isBlank()) {
                snapshot = snapshot.copy(
                    state = "auth_missing",
                    reason = "Reporter active · shared WTV Status API token is not configured.",
                    playerId = playerId,
                    displayState = displayState,
                    hasApiToken = false,
                    lastAttemptAt = IsoTime.now(),
                    nextReportInSeconds = AppConfig.STATUS_REPORTER_INTERVAL_SECONDS,
                    lastTrigger = reason,
                )
                scheduleInterval()
                return
            }

            if (!runtime.network.online) {
                snapshot = snapshot.copy(
                    state = "offline",
                    reason = "Reporter active · network unavailable.",
                    playerId = playerId,
                    displayState = displayState,
                    hasApiToken = true,
                    lastAttemptAt = IsoTime.now(),
                    nextReportInSeconds = AppConfig.STATUS_REPORTER_INTERVAL_SECONDS,
                    lastTrigger = reason,
                )
                scheduleInterval()
                return
            }

            snapshot = snapshot.copy(
                state = "sending",
                reason = "Sending Android heartbeat to existing WTV status API.",
                playerId = playerId,
                displayState = displayState,
                hasApiToken = true,
                lastAttemptAt = IsoTime.now(),
                nextReportInSeconds = 0,
                lastTrigger = reason,
            )
            val result = sendWithRetry(payload, token)
            // A shutdown during the send keeps its stopped snapshot.
            if (destroyed) return
            // Latency covers the whole attempt, including retries and backoff sleeps.
            val latency = (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0L)
            snapshot = if (result.ok) {
                snapshot.copy(
                    state = "online",
                    reason = "WTV status heartbeat accepted.",
                    playerId = playerId,
                    displayState = displayState,
                    hasApiToken = true,
                    lastSuccessAt = IsoTime.now(),
                    lastHttpStatus = result.status,
                    lastLatencyMs = latency,
                    consecutiveFailures = 0,
                    nextReportInSeconds = AppConfig.STATUS_REPORTER_INTERVAL_SECONDS,
                )
            } else {
                // HTTP 401 or 403 gives "auth_error". Every other failure, including network
                // exceptions reported as status 0, gives "error" and adds one to
                // consecutiveFailures; a success resets it to 0.
                snapshot.copy(
                    state = if (result.authError) "auth_error" else "error",
                    reason = result.message,
                    playerId = playerId,
                    displayState = displayState,
                    hasApiToken = true,
                    lastHttpStatus = result.status,
                    lastLatencyMs = latency,
                    consecutiveFailures = snapshot.consecutiveFailures + 1,
                    nextReportInSeconds = AppConfig.STATUS_REPORTER_INTERVAL_SECONDS,
                )
            }
            scheduleInterval()
        } finally {
            // Cleared in finally so a report that throws still lets later reports run.
            sending.set(false)
        }
    }

    private fun scheduleInterval() = schedule(initialDelayMs = AppConfig.STATUS_REPORTER_INTERVAL_SECONDS * 1_000L, reason = "interval")

    /**
     * The first request always happens, and retries stop once attempt reaches
     * STATUS_REPORTER_MAX_IMMEDIATE_RETRIES. The total number of requests is therefore that value,
     * or 1 if it is below 1, and only results marked retryable are repeated.
     */
    private fun sendWithRetry(payload: JSONObject, token: String): ReporterHttpResult {
        var last = requestOnce(payload, token)
        var attempt = 1
        // Exponential backoff for retryable failures: 600 ms, then 1200 ms.
        while (!last.ok && last.retryable && attempt < AppConfig.STATUS_REPORTER_MAX_IMMEDIATE_RETRIES) {
            // The delay doubles with each retry: attempt 1 waits the base backoff, and attempt 2
            // waits twice that.
            val delay = AppConfig.STATUS_REPORTER_RETRY_BACKOFF_MS * (1L shl (attempt - 1))
            Thread.sleep(delay)
            attempt += 1
            last = requestOnce(payload, token)
        }
        return last
    }

    private fun requestOnce(payload: JSONObject, token: String): ReporterHttpResult {
        var connection: HttpURLConnection? = null
        return try {
            val url = URL(AppConfig.reporterBaseUrl + "/api/player-status")
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = AppConfig.STATUS_REPORTER_REQUEST_TIMEOUT_MS
                readTimeout = AppConfig.STATUS_REPORTER_REQUEST_TIMEOUT_MS
                useCaches = false
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("User-Agent", "WelcomeTV-Android/${AppConfig.appVersion}")
            }
            connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                writer.write(payload.toString())
            }
            val status = connection.responseCode
            // HTTP 429 and 502 to 504 are treated as temporary. Any other non-2xx status fails
            // without a retry.
            val retryable = status == 429 || status in 502..504
            if (status in 200..299) {
                ReporterHttpResult(ok = true, status = status, authError = false, retryable = false, message = "OK")
            } else {
                ReporterHttpResult(
                    ok = false,
                    status = status,
                    authError = status == 401 || status == 403,
                    retryable = retryable,
                    message = "Status API returned HTTP $status.",
                )
            }
        } catch (error: IOException) {
            // I/O failures such as timeouts or refused connections count as retryable, with status
            // 0 meaning no HTTP response was received.
            ReporterHttpResult(
                ok = false,
                status = 0,
                authError = false,
                retryable = true,
                message = error.message ?: "Status API could not be reached.",
            )
        } catch (error: Exception) {
            // Any other exception, such as a malformed base URL, fails without a retry.
            ReporterHttpResult(
                ok = false,
                status = 0,
                authError = false,
                retryable = false,
                message = error.message ?: "Status reporter request failed.",
            )
        } finally {
            // Runs on every path, so each attempt closes its own connection.
            connection?.disconnect()
        }
    }

    /**
     * A player code counts only when credentials are stored; it then wins over any activation
     * code, which is reported as unassigned.
     */
    private fun reportingIdentity(runtime: RuntimeStateSnapshot): ReportingIdentity? {
        val provisioning = runtime.provisioning
        return when {
            provisioning.credentialStored && provisioning.playerCode.isNotBlank() ->
                ReportingIdentity(playerId = provisioning.playerCode, assigned = true)
            provisioning.activationCode.isNotBlank() ->
                ReportingIdentity(playerId = provisioning.activationCode, assigned = false)
            else -> null
        }
    }

    /**
     * An unassigned player is always "pending". An assigned one is "active" only when lifecycle is
     * exactly "active", so a value like "paused" reports "standby".
     */
    private fun displayState(runtime: RuntimeStateSnapshot, assigned: Boolean): String {
        if (!assigned) return "pending"
        return if (runtime.lifecycle == "active") "active" else "standby"
    }

    private fun appUptimeSeconds(): Long =
        ((SystemClock.elapsedRealtime() - startedAtMs) / 1000L).coerceAtLeast(0L)

    /**
     * org.json removes a key when given a Kotlin null, so JSONObject.NULL is used to keep the key
     * with a JSON null value.
     */
    private fun JSONObject.putNullable(name: String, value: Any?) {
        put(name, value ?: JSONObject.NULL)
    }

    private data class ReportingIdentity(
        val playerId: String,
        val assigned: Boolean,
    )

    private data class ReporterHttpResult(
        val ok: Boolean,
        val status: Int,
        val authError: Boolean,
        val retryable: Boolean,
        val message: String,
    )
}
