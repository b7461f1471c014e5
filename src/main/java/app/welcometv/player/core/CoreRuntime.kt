/*
 * Runs the player's background link to the CORE service: a periodic authenticated status
 * heartbeat, a capability handshake for each device credential and app version, and delivery of
 * structured runtime errors. Heartbeats, handshakes and error flushes run as tasks on one
 * scheduled worker thread. start subscribes to the runtime state store, whose changes reschedule
 * the heartbeat, and shutdown ends the runtime for good. Each heartbeat may first publish
 * capabilities, then posts a status document built from current state and telemetry, and on
 * success drains queued errors. Outcomes are written into a snapshot read through currentSnapshot,
 * and auth failures go to the onDeviceAuthFailure callback.
 */
package app.welcometv.player.core

import android.content.Context
import android.os.Build
import app.welcometv.player.config.AppConfig
import app.welcometv.player.provisioning.CredentialStore
import app.welcometv.player.reporter.AndroidTelemetry
import app.welcometv.player.reporter.CoreRuntimeSnapshot
import app.welcometv.player.reporter.RuntimeErrorEvent
import app.welcometv.player.reporter.StatusReporterSnapshot
import app.welcometv.player.runtime.RuntimeStateSnapshot
import app.welcometv.player.runtime.RuntimeStateStore
import app.welcometv.player.util.IsoTime
import org.json.JSONObject
import java.util.ArrayDeque
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt

/**
 * reporterSnapshot is called on every status build to fold the external reporter's state into the
 * document; onDeviceAuthFailure receives the CORE error code and message and does nothing by
 * default.
 */
class CoreRuntime(
    context: Context,
    private val runtimeState: RuntimeStateStore,
    private val reporterSnapshot: () -> StatusReporterSnapshot,
    private val onDeviceAuthFailure: (String, String) -> Unit = { _, _ -> },
) {
    private val appContext: Context = context.applicationContext
    private val api = CoreApiClient()
    private val credentialStore = CredentialStore(appContext)
    private val telemetry = AndroidTelemetry(appContext, runtimeState)
    // One worker thread runs every scheduled heartbeat, capability publish and error flush, so
    // these requests reach CORE one at a time.
    private val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "wtv-core-runtime")
    }
    // Re-entry guards: sendStatus calls publishCapabilities and processErrorQueue inline, and each
    // of the three returns at once if its own flag shows a run already in progress.
    private val statusRunning = AtomicBoolean(false)
    private val capsRunning = AtomicBoolean(false)
    private val errorRunning = AtomicBoolean(false)

    // running and destroyed are checked at the top of every public entry and task; destroyed never
    // goes back to false, so a runtime that was shut down cannot be started again.
    @Volatile private var running = false
    @Volatile private var destroyed = false
    // The pending heartbeat; scheduleStatus cancels it before storing a new one, so a newer
    // schedule supersedes the older one.
    private var statusFuture: ScheduledFuture<*>? = null
    private var unsubscribe: (() -> Unit)? = null
    // Replaced wholesale through copy on each update; being volatile, readers on other threads see
    // the most recently assigned snapshot.
    @Volatile private var snapshot = CoreRuntimeSnapshot(statusIntervalSeconds = AppConfig.CORE_RUNTIME_DEFAULT_STATUS_SECONDS)
    // Device UUID plus app version of the last accepted capability handshake; cleared when the
    // credential disappears so the next credential publishes again.
    private var capabilitiesPublishedFor = ""
    // Last values seen by onRuntimeStateChanged, compared against the next state to decide whether
    // and when the heartbeat must be rescheduled.
    private var lastCredentialSignature = ""
    private var lastLifecycle = ""
    private var lastOnline = false
    private var lastStatusInterval = AppConfig.CORE_RUNTIME_DEFAULT_STATUS_SECONDS
    // Consecutive failed heartbeats; drives the backoff in retryDelaySeconds and resets to zero on
    // the first success.
    private var statusFailures = 0
    // Device UUID and CORE code of the last auth failure already passed to the callback, so the
    // same failure triggers it only once.
    private var authFailureSignature = ""
    // Bounded FIFO of normalized errors awaiting delivery, guarded by its own monitor because
    // reportError adds from caller threads while the worker removes.
    private val errorQueue = ArrayDeque<RuntimeErrorEvent>()
    // Maps an error signature to the millisecond time it was last accepted; insertion order keeps
    // the oldest entries first.
    private val recentErrors = linkedMapOf<String, Long>()

    fun currentSnapshot(): CoreRuntimeSnapshot = snapshot

    // Idempotent; subscribes to state changes before the first heartbeat, which is scheduled with
    // no delay.
    fun start() {
        if (destroyed || running) return
        running = true
        snapshot = snapshot.copy(
            lifecycle = "waiting_credential",
            lastRuntimeMessage = "CORE runtime active · waiting for permanent Device credential.",
            capabilitiesState = "waiting",
            lastCapabilitiesMessage = "Waiting for permanent Device credential.",
            errorDeliveryState = "idle",
            errorDeliveryMessage = "No structured runtime errors reported."
        )
        unsubscribe = runtimeState.subscribe { state -> onRuntimeStateChanged(state) }
        scheduleStatus(0L, "runtime-start")
    }

    // Flags are set first so tasks still queued or running return at their next guard;
    // cancel(true) interrupts a heartbeat in flight, and shutdownNow discards whatever else is
    // queued.
    fun shutdown(reason: String = "app-destroyed") {
        if (destroyed) return
        destroyed = true
        running = false
        statusFuture?.cancel(true)
        statusFuture = null
        unsubscribe?.invoke()
        unsubscribe = null
        synchronized(errorQueue) {
            errorQueue.clear()
        }
        executor.shutdownNow()
        snapshot = snapshot.copy(
            lifecycle = "stopped",
            lastRuntimeMessage = "CORE runtime stopped · $reason",
            errorQueueDepth = 0
        )
    }

    // Replaces any pending heartbeat with one that runs at once.
    fun sendStatusNow(reason: String = "manual") {
        if (!running || destroyed) return
        scheduleStatus(0L, reason)
    }

    // force defaults to true, so the handshake is resent even when already accepted for the
    // current credential and app version.
    fun publishCapabilitiesNow(reason: String = "manual", force: Boolean = true) {
        if (!running || destroyed) return
        executor.execute { publishCapabilities(reason, force) }
    }

    // Returns true only when the event was queued: false if the runtime is stopped, no credential
    // is stored, or an identical event was accepted within the dedupe window.
    fun reportError(event: RuntimeErrorEvent): Boolean {
        if (!running || destroyed) return false
        if (credentialStore.read() == null) return false
        val normalized = normalizeError(event)
        // Built from normalized fields, so messages differing only in surrounding whitespace count
        // as duplicates; code disk_full, severity warning and recoverable true give
        // disk_full|warning|1| followed by the message.
        val signature = listOf(
            normalized.code,
            normalized.severity,
            if (normalized.recoverable) "1" else "0",
            normalized.message
        ).joinToString("|")
        val now = System.currentTimeMillis()
        // Identical errors are reported at most once per minute.
        synchronized(recentErrors) {
            // Expired entries are pruned before the lookup, so a signature older than the window
            // is accepted again and the map holds only recent ones.
            recentErrors.entries.removeAll { (now - it.value) > AppConfig.CORE_ERROR_DEDUPE_SECONDS * 1_000L }
            if (recentErrors.containsKey(signature)) return false
            recentErrors[signature] = now
        }
        synchronized(errorQueue) {
            // When the queue is full the oldest events are dropped to make room, so the newest
            // CORE_ERROR_QUEUE_MAX events are kept.
            while (errorQueue.size >= AppConfig.CORE_ERROR_QUEUE_MAX) errorQueue.removeFirst()
            errorQueue.addLast(normalized)
            // Updated inside the lock so errorQueueDepth matches the queue size just written.
            snapshot = snapshot.copy(
                errorQueueDepth = errorQueue.size,
                errorDeliveryState = if (runtimeState.current().network.online) "queued" else "queued_offline",
                lastErrorCode = normalized.code,
                errorDeliveryMessage = if (runtimeState.current().network.online) "Structured runtime error queued for CORE." else "Runtime error retained in memory until connectivity returns."
            )
        }
        // Delivery is tried right away; if the device is offline, the events wait until a
        // successful heartbeat drains the queue.
        executor.execute { processErrorQueue() }
        return true
    }

    // Keys written with putOpt are left out entirely when their value is null, whereas putNullable
    // writes an explicit JSON null.
    fun buildStatusDocument(state: RuntimeStateSnapshot = runtimeState.current()): JSONObject {
        val provisioning = state.provisioning
        val playback = state.playback
        val metrics = telemetry.collect()
        // Telemetry gives disk sizes in GB; multiplying by 1024³ gives bytes, so 32.0 becomes
        // 34359738368. A null size stays null and its key is omitted.
        val totalBytes = metrics.diskTotalGb?.let { (it * 1024.0 * 1024.0 * 1024.0).toLong() }
        val availableBytes = metrics.diskFreeGb?.let { (it * 1024.0 * 1024.0 * 1024.0).toLong() }
        val totalAssets = provisioning.assetsCached + provisioning.assetsDownloaded
        // A ready cache reports 100 percent and nothing pending regardless of counts. Otherwise,
        // with 40 required and 25 cached plus 5 downloaded, progress is 75 and pending_assets 10;
        // with nothing required both are null and omitted.
        val readyCache = provisioning.manifestSyncState == "ready" || provisioning.manifestSyncState == "ready_offline"
        val progress = when {
            readyCache -> 100
            provisioning.assetsRequired > 0 -> ((totalAssets.toDouble() / provisioning.assetsRequired.toDouble()) * 100.0).roundToInt().coerceIn(0, 100)
            else -> null
        }
        val pendingAssets = when {
            readyCache -> 0
            provisioning.assetsRequired > 0 -> (provisioning.assetsRequired - totalAssets).coerceAtLeast(0)
            else -> null
        }

        // Manifest version prefers the playback value, then the active provisioning one, and is
        // omitted if both are blank; slide_id is omitted unless positive.
        val playbackJson = JSONObject().put("state", normalizePlaybackState(playback.state.wireValue))
            .putOpt("manifest_version", playback.manifestVersion.ifBlank { provisioning.activeManifestVersion }.takeIf { it.isNotBlank() })
            .putOpt("slide_id", playback.currentSlideId.takeIf { it > 0L })

        // normalizeSyncState maps ready and ready_offline to idle, so a ready cache reports state
        // idle here while progress_percent shows 100.
        val syncJson = JSONObject().put("state", normalizeSyncState(provisioning.manifestSyncState))
            .putOpt("target_manifest_version", provisioning.manifestVersion.ifBlank { provisioning.activeManifestVersion }.takeIf { it.isNotBlank() })
            .putOpt("last_success_at", provisioning.lastManifestSyncAt.ifBlank { null })
            .putOpt("pending_assets", pendingAssets)
            .putOpt("progress_percent", progress)

        // Transport is omitted when blank or when it reads unknown or none.
        val networkJson = JSONObject().put("online", state.network.online)
            .putOpt("transport", state.network.transport.takeIf { it.isNotBlank() && it != "unknown" && it != "none" })
            .putOpt("local_ip", state.network.localIp.takeIf { it.isNotBlank() })

        // Total size is sent only when positive; zero free space is still sent as 0.
        val storageJson = JSONObject()
            .putOpt("total_bytes", totalBytes?.takeIf { it > 0L })
            .putOpt("available_bytes", availableBytes?.takeIf { it >= 0L })

        val externalMonitoring = reporterSnapshot()
        // slide_number turns the zero-based slideIndex into a one-based number, so index 0 becomes
        // 1; a negative index or non-positive slideCount becomes JSON null. visibility is visible
        // only while lifecycle is exactly active.
        val slideshowJson = JSONObject().put("platform", "android")
            .put("app_mode", AppConfig.buildChannel)
            .put("lifecycle", state.lifecycle)
            .putNullable("slideshow_id", provisioning.slideshowId)
            .put(
                "playback",
                JSONObject().put("type", playback.currentType)
                    .put("asset_filename", playback.currentFilename)
                    .putNullable("slide_number", playback.slideIndex.takeIf { it >= 0 }?.plus(1))
                    .putNullable("slide_count", playback.slideCount.takeIf { it > 0 })
                    .put("source_mode", "verified_local_cache")
                    .put("audio_mode", playback.audio.mode.wireValue)
            )
            .put(
                "cache",
                JSONObject().put("adapter", "android_private_files_room")
                    .put("status", provisioning.manifestSyncState)
                    .put("asset_count", provisioning.assetsRequired)
                    .put("verified_cached", totalAssets)
                    .put("downloaded", provisioning.assetsDownloaded)
            )
            .put(
                "recovery",
                JSONObject().put("status", state.recovery.health.wireValue)
                    .put("watchdog_armed", state.recovery.watchdogArmed)
                    .put("last_action", state.recovery.lastAction.wireValue)
                    .put("recovery_count", state.recovery.recoveryCount)
                    .put("playback_restarts", state.recovery.playbackRestarts)
                    .put("corrupt_assets", state.recovery.corruptAssets)
                    .put("rollback_manifest_version", state.recovery.rollbackManifestVersion)
            )
            .put(
                "runtime",
                JSONObject().put("lifecycle", state.lifecycle)
                    .put("visibility", if (state.lifecycle == "active") "visible" else "hidden")
                    .put("screensaver", "android_keep_screen_on")
            )

        // enabled falls back to false when the player flag is null; valid_until becomes JSON null
        // when blank.
        val entitlementJson = JSONObject()
            .put("config_schema", provisioning.configSchema)
            .put("enabled", provisioning.playerEnabled ?: false)
            .put("status", provisioning.entitlementStatus)
            .put("slot_type", provisioning.entitlementSlotType)
            .put("mode", provisioning.entitlementMode)
            .putNullable("valid_until", provisioning.entitlementValidUntil.takeIf { it.isNotBlank() })
        slideshowJson.put("entitlement", entitlementJson)

        slideshowJson.put(
            "monitoring",
            JSONObject().put("external_reporter_status", externalMonitoring.state)
                .put("external_reporter_player_id", externalMonitoring.playerId)
        )

        // putOpt adds to and returns the same object, so metrics carries the whole slideshow
        // object with the RAM figures appended, and a null RAM value adds no key.
        val metricsJson = slideshowJson
            .putOpt("ram_total_mb", metrics.ramTotalMb)
            .putOpt("ram_used_mb", metrics.ramUsedMb)

        // The timestamp is taken when the document is built, not when it is sent; null Build
        // fields become empty strings.
        return JSONObject()
            .put("timestamp", IsoTime.now())
            .put("app_version", AppConfig.appVersion)
            .put("playback", playbackJson)
            .put("sync", syncJson)
            .put("network", networkJson)
            .put("storage", storageJson)
            .put(
                "device",
                JSONObject().put("manufacturer", Build.MANUFACTURER ?: "")
                    .put("model", Build.MODEL ?: "")
                    .put("os_name", "Android")
                    .put("os_version", Build.VERSION.RELEASE ?: "")
            )
            .put("metrics", metricsJson)
    }

    // Mostly fixed feature flags; only leanback, read from the package manager's system features,
    // and wtv_box_mode vary by device or build.
    fun buildCapabilitiesDocument(): JSONObject {
        return JSONObject()
            .put(
                "protocol",
                JSONObject().put("major_version", AppConfig.PROTOCOL_VERSION)
                    .put("player_config_schema", AppConfig.CONFIG_SCHEMA_VERSION)
                    .put("player_config_schema_min", AppConfig.CONFIG_SCHEMA_MIN_VERSION)
                    .put("player_config_schema_max", AppConfig.CONFIG_SCHEMA_MAX_VERSION)
                    .put("player_manifest_schema_min", AppConfig.MANIFEST_SCHEMA_MIN_VERSION)
                    .put("player_manifest_schema_max", AppConfig.MANIFEST_SCHEMA_MAX_VERSION)
                    .put("status_schema", 1)
                    .put("error_schema", 1)
            )
            .put(
                "content",
                JSONObject().put("image", true)
                    .put("video", true)
                    .put("html", true)
                    .put("background_audio", true)
                    .put("video_audio", true)
            )
            .put(
                "storage",
                JSONObject().put("persistent", true)
                    .put("verified_asset_cache", true)
                    .put("atomic_manifest_activation", true)
                    .put("restart_recovery", true)
                    .put("html_snapshot_cache", true)
                    .put("html_resource_capture", true)
            )
            .put(
                "offline",
                JSONObject().put("media_playback", true)
                    .put("html_snapshot_playback", true)
                    .put("last_known_good_manifest", true)
                    .put("fast_offline_boot", true)
                    .put("previous_good_rollback", true)
            )
            .put(
                "recovery",
                JSONObject().put("playback_watchdog", true)
                    .put("bounded_restart_circuit_breaker", true)
                    .put("deferred_sha256_audit", true)
                    .put("storage_pressure_cleanup", true)
                    .put("webview_process_recovery", true)
            )
            .put(
                "runtime",
                JSONObject().put("platform", "android")
                    .put("tv_input_device", true)
                    .put("leanback", appContext.packageManager.hasSystemFeature("android.software.leanback"))
                    .put("smart_tv_mode", true)
                    .put("wtv_box_mode", AppConfig.boxModeAvailable)
            )
    }

    // Branches are checked in priority order so one change causes at most one reschedule, and the
    // last* fields are updated whichever branch ran. The first state after start counts as a
    // lifecycle change because lastLifecycle begins empty, and as a connectivity restore if it is
    // online.
    private fun onRuntimeStateChanged(state: RuntimeStateSnapshot) {
        if (!running || destroyed) return
        // Credential identity; blank whenever no credential is stored, so a change in device UUID,
        // player UUID or player code reads as a new credential.
        val credentialSignature = if (state.provisioning.credentialStored) {
            "${state.provisioning.coreDeviceUuid}|${state.provisioning.playerUuid}|${state.provisioning.playerCode}"
        } else {
            ""
        }
        val nextInterval = clampStatusInterval(state.provisioning.statusIntervalSeconds)
        val lifecycleChanged = state.lifecycle != lastLifecycle
        val credentialChanged = credentialSignature != lastCredentialSignature
        val onlineRestored = state.network.online && !lastOnline
        val intervalChanged = nextInterval != lastStatusInterval
        // Losing the credential cancels the heartbeat and forgets the capability and auth-failure
        // records, so the next credential publishes again and can raise the callback again; if it
        // was already blank nothing happens.
        if (credentialSignature.isBlank()) {
            if (lastCredentialSignature.isNotBlank()) {
                capabilitiesPublishedFor = ""
                authFailureSignature = ""
                statusFuture?.cancel(false)
                snapshot = snapshot.copy(
                    lifecycle = "waiting_credential",
                    capabilitiesState = "waiting",
                    lastCapabilitiesMessage = "Waiting for permanent Device credential.",
                    lastRuntimeMessage = "CORE runtime active · waiting for permanent Device credential."
                )
            }
        } else if (credentialChanged || onlineRestored) {
            scheduleStatus(0L, if (onlineRestored) "connectivity-restored" else "credential-ready")
        } else if (lifecycleChanged) {
            scheduleStatus(0L, "lifecycle-change")
        } else if (intervalChanged) {
            // Unlike the other branches this waits one new interval: moving from 60 to 30 seconds
            // replaces the pending heartbeat with one due in 30 seconds.
            scheduleStatus(nextInterval * 1000L, "config-interval")
        }
        lastCredentialSignature = credentialSignature
        lastLifecycle = state.lifecycle
        lastOnline = state.network.online
        lastStatusInterval = nextInterval
        snapshot = snapshot.copy(statusIntervalSeconds = nextInterval)
    }

    // A negative delay is treated as zero. Cancelling with false lets a heartbeat that is already
    // running finish, which is also how sendStatus reschedules itself from inside its own task.
    private fun scheduleStatus(delayMs: Long, reason: String) {
        if (!running || destroyed) return
        statusFuture?.cancel(false)
        statusFuture = executor.schedule({ sendStatus(reason) }, delayMs.coerceAtLeast(0L), TimeUnit.MILLISECONDS)
    }

    // Every outcome schedules the next heartbeat itself, except an auth failure, which leaves the
    // heartbeat stopped until a state change calls scheduleStatus again.
    private fun sendStatus(reason: String) {
        if (!running || destroyed || !statusRunning.compareAndSet(false, true)) return
        try {
            val credential = credentialStore.read()
            val state = runtimeState.current()
            // Without a credential the heartbeat polls every 2 seconds until one appears.
            if (credential == null) {
                snapshot = snapshot.copy(
                    lifecycle = "waiting_credential",
                    lastRuntimeMessage = "CORE runtime active · waiting for permanent Device credential."
                )
                scheduleStatus(2_000L, "waiting-credential")
                return
            }
            // The interval is read again from the current state, so the next heartbeat uses the
            // latest value even if no change notification arrived.
            val interval = clampStatusInterval(state.provisioning.statusIntervalSeconds)
            snapshot = snapshot.copy(statusIntervalSeconds = interval)
            // Offline pauses reporting and rechecks every 10 seconds; the failure counter is left
            // unchanged.
            if (!state.network.online) {
                snapshot = snapshot.copy(
                    lifecycle = "offline",
                    lastRuntimeMessage = "Offline · CORE status heartbeat paused.",
                    lastCoreErrorCode = "network_offline"
                )
                scheduleStatus(10_000L, "offline-recheck")
                return
            }

            // Not forced, so CORE is called only when no handshake has been accepted yet for this
            // credential and app version; publishCapabilities catches its own errors, so a failed
            // handshake does not stop the status post.
            publishCapabilities("$reason-capabilities", force = false)
            snapshot = snapshot.copy(
                lifecycle = "reporting",
                lastRuntimeMessage = "Sending authenticated CORE status heartbeat.",
                lastStatusAttemptAt = IsoTime.now()
            )
            val response = api.postStatus(credential, buildStatusDocument(state))
            // Success clears the backoff, then flushes queued errors inline on this thread before
            // scheduling the next regular heartbeat.
            statusFailures = 0
            snapshot = snapshot.copy(
                lifecycle = "online",
                lastRuntimeMessage = "CORE runtime heartbeat accepted.",
                lastStatusSuccessAt = IsoTime.now(),
                lastStatusHttpCode = response.status,
                lastServerReceivedAt = response.body?.optString("server_received_at").orEmpty(),
                lastCoreErrorCode = "",
                consecutiveStatusFailures = 0
            )
            processErrorQueue()
            scheduleStatus(interval * 1_000L, "interval")
        } catch (e: CoreApiException) {
            // Auth errors stop the heartbeat through handleAuthFailure, and device_revoked or
            // device_unbound codes show as released; any other CORE error backs off, honouring a
            // positive retryAfterSeconds from the response.
            statusFailures++
            if (isAuthError(e)) {
                snapshot = snapshot.copy(
                    lifecycle = if (isReleaseError(e)) "released" else "auth_error",
                    lastRuntimeMessage = e.message,
                    lastCoreErrorCode = e.coreCode,
                    consecutiveStatusFailures = statusFailures
                )
                handleAuthFailure(e)
            } else {
                val delay = retryDelaySeconds(e.retryAfterSeconds)
                snapshot = snapshot.copy(
                    lifecycle = "retrying",
                    lastRuntimeMessage = e.message,
                    lastCoreErrorCode = e.coreCode,
                    consecutiveStatusFailures = statusFailures
                )
                scheduleStatus(delay * 1_000L, "retry")
            }
        } catch (e: CoreNetworkException) {
            // Transport failures have no server hint, so the delay depends only on statusFailures.
            statusFailures++
            val delay = retryDelaySeconds(null)
            snapshot = snapshot.copy(
                lifecycle = "retrying",
                lastRuntimeMessage = e.message,
                lastCoreErrorCode = "network",
                consecutiveStatusFailures = statusFailures
            )
            scheduleStatus(delay * 1_000L, "retry")
        } catch (e: Exception) {
            // Any other exception, such as a failure while building the document, is retried with
            // the same backoff.
            statusFailures++
            val delay = retryDelaySeconds(null)
            snapshot = snapshot.copy(
                lifecycle = "retrying",
                lastRuntimeMessage = e.message ?: "CORE runtime status failed.",
                lastCoreErrorCode = "runtime_status_failed",
                consecutiveStatusFailures = statusFailures
            )
            scheduleStatus(delay * 1_000L, "retry")
        } finally {
            // Cleared in finally so an exception or early return cannot lock out later heartbeats.
            statusRunning.set(false)
        }
    }

    private fun publishCapabilities(reason: String, force: Boolean) {
        if (!running || destroyed || !capsRunning.compareAndSet(false, true)) return
        try {
            // No credential means no handshake, and capabilitiesState is left as it was.
            val credential = credentialStore.read() ?: return
            val signature = "${credential.coreDeviceUuid}|${AppConfig.appVersion}"
            // Tying the signature to device UUID and app version means an app update or a new
            // credential republishes once even when not forced.
            if (!force && capabilitiesPublishedFor == signature) return
            // Offline returns before the signature is recorded, so the next online heartbeat tries
            // again.
            if (!runtimeState.current().network.online) {
                snapshot = snapshot.copy(
                    capabilitiesState = "offline",
                    lastCapabilitiesMessage = "Offline · capability handshake deferred."
                )
                return
            }
            snapshot = snapshot.copy(
                capabilitiesState = "publishing",
                lastCapabilitiesMessage = "Publishing Android Device capabilities to CORE.",
                lastCapabilitiesAttemptAt = IsoTime.now()
            )
            val response = api.publishCapabilities(
                credential,
                JSONObject()
                    .put("capabilities", buildCapabilitiesDocument())
                    .put("app_version", AppConfig.appVersion)
                    .put("os_name", "Android")
                    .put("os_version", Build.VERSION.RELEASE ?: "")
            )
            // Recorded only after CORE accepts, so any failure leaves the next heartbeat to retry;
            // a missing schema version in the response is stored as 1.
            capabilitiesPublishedFor = signature
            snapshot = snapshot.copy(
                capabilitiesState = "published",
                lastCapabilitiesMessage = "CORE capability handshake accepted.",
                lastCapabilitiesSuccessAt = IsoTime.now(),
                lastCapabilitiesHttpCode = response.status,
                lastCapabilitiesSchemaVersion = response.body?.optInt("capabilities_schema_version", 1) ?: 1,
                lastCapabilitiesErrorCode = ""
            )
        } catch (e: CoreApiException) {
            snapshot = snapshot.copy(
                capabilitiesState = if (isAuthError(e)) "auth_error" else "error",
                lastCapabilitiesMessage = e.message,
                lastCapabilitiesErrorCode = e.coreCode
            )
            // Auth errors here go through the same handler as heartbeat auth errors and can stop
            // the heartbeat.
            if (isAuthError(e)) handleAuthFailure(e)
        } catch (e: Exception) {
            snapshot = snapshot.copy(
                capabilitiesState = "error",
                lastCapabilitiesMessage = e.message ?: "Capability handshake failed.",
                lastCapabilitiesErrorCode = "capabilities_failed"
            )
        } finally {
            capsRunning.set(false)
        }
    }

    // Sends queued errors one at a time, oldest first, only while online with a credential; each
    // event is taken off the queue before sending, and the loop stops at the first failure so the
    // rest wait for a later call.
    private fun processErrorQueue() {
        if (!running || destroyed || !errorRunning.compareAndSet(false, true)) return
        try {
            if (!runtimeState.current().network.online) return
            val credential = credentialStore.read() ?: return
            while (true) {
                // The lock is held only to take the event, so reportError can keep adding while a
                // request is in flight.
                val event = synchronized(errorQueue) { errorQueue.pollFirst() } ?: return
                snapshot = snapshot.copy(
                    lastErrorDeliveryAt = IsoTime.now(),
                    errorDeliveryState = "reporting",
                    errorQueueDepth = synchronized(errorQueue) { errorQueue.size },
                    lastErrorCode = event.code,
                    errorDeliveryMessage = "Sending structured runtime error to CORE."
                )
                try {
                    val response = api.postRuntimeError(credential, event.toJson())
                    snapshot = snapshot.copy(
                        errorDeliveryState = "accepted",
                        errorQueueDepth = synchronized(errorQueue) { errorQueue.size },
                        lastAcceptedErrorAt = IsoTime.now(),
                        lastErrorHttpCode = response.status,
                        lastErrorUuid = response.body?.optString("error_uuid").orEmpty(),
                        lastErrorAttentionRequired = response.body?.optBoolean("attention_required", false) ?: false,
                        errorDeliveryMessage = "CORE accepted structured runtime error."
                    )
                } catch (e: CoreApiException) {
                    snapshot = snapshot.copy(
                        errorDeliveryState = if (isAuthError(e)) "auth_error" else "error",
                        errorQueueDepth = synchronized(errorQueue) { errorQueue.size },
                        errorDeliveryMessage = e.message
                    )
                    if (isAuthError(e)) handleAuthFailure(e)
                    return
                } catch (e: Exception) {
                    // A failure seen after the device has gone offline is shown as queued_offline
                    // rather than error.
                    snapshot = snapshot.copy(
                        errorDeliveryState = if (runtimeState.current().network.online) "error" else "queued_offline",
                        errorQueueDepth = synchronized(errorQueue) { errorQueue.size },
                        errorDeliveryMessage = e.message ?: "CORE error report failed."
                    )
                    return
                }
            }
        } finally {
            errorRunning.set(false)
        }
    }

    // With no stored credential the signature becomes null|code, since Kotlin concatenation
    // renders a null string as null; it still differs per code.
    private fun handleAuthFailure(error: CoreApiException) {
        val credential = credentialStore.read()
        val signature = credential?.coreDeviceUuid + "|" + error.coreCode
        if (signature == authFailureSignature) return
        authFailureSignature = signature
        // Cancels the pending heartbeat before notifying; nothing here reschedules it, so
        // reporting resumes only when a state change triggers scheduleStatus.
        statusFuture?.cancel(false)
        onDeviceAuthFailure(error.coreCode, error.message)
    }

    // HTTP 401 alone is enough; otherwise the lower-cased CORE code is matched by substring, so
    // any code containing device_revoked also counts.
    private fun isAuthError(error: CoreApiException): Boolean {
        val code = error.coreCode.lowercase()
        return error.httpStatus == HTTP_UNAUTHORIZED ||
            code == "auth_failed" ||
            code.contains("auth_required") ||
            code.contains("auth_failed") ||
            code.contains("device_revoked") ||
            code.contains("device_unbound") ||
            code.contains("device_protocol_mismatch")
    }

    // Subset of auth errors naming a revoked or unbound device, used only to label the lifecycle
    // released.
    private fun isReleaseError(error: CoreApiException): Boolean {
        val code = error.coreCode.lowercase()
        return code.contains("device_revoked") || code.contains("device_unbound")
    }

    // Server-provided retry delay capped at 300 s, otherwise exponential backoff from 10 s capped at 60 s.
    private fun retryDelaySeconds(retryAfterSeconds: Long?): Long {
        // A positive server hint wins, so 900 becomes 300; zero or null falls through to backoff.
        if (retryAfterSeconds != null && retryAfterSeconds > 0L) {
            return retryAfterSeconds.coerceAtMost(300L)
        }
        // The first failure uses power 0, the base delay, and the third gives base × 4; the shift
        // stops at 5 (× 32) before the maximum applies, and a count of 0 is treated as 1.
        val power = statusFailures.coerceAtLeast(1) - 1
        return (AppConfig.CORE_RUNTIME_RETRY_BASE_SECONDS * (1L shl power.coerceIn(0, 5))).coerceAtMost(AppConfig.CORE_RUNTIME_RETRY_MAX_SECONDS)
    }

    // Keeps intervals from provisioning within the configured bounds; a value below the minimum is
    // raised to it, one above the maximum lowered to it.
    private fun clampStatusInterval(seconds: Long): Long = seconds.coerceIn(AppConfig.CORE_RUNTIME_MIN_STATUS_SECONDS, AppConfig.CORE_RUNTIME_MAX_STATUS_SECONDS)

    // Case-insensitive; blank means idle and unrecognized values become unknown.
    private fun normalizePlaybackState(value: String): String = when (value.lowercase()) {
        "", "idle" -> "idle"
        "loading", "preparing", "starting" -> "loading"
        "playing" -> "playing"
        "paused" -> "paused"
        "stopped" -> "stopped"
        "error", "media_error" -> "error"
        else -> "unknown"
    }

    // Case-insensitive; storing is sent as staging, and anything unlisted, including ready and
    // ready_offline, is sent as idle.
    private fun normalizeSyncState(value: String): String = when (value.lowercase()) {
        "idle" -> "idle"
        "checking", "initializing", "fetching" -> "checking"
        "downloading" -> "downloading"
        "verifying" -> "verifying"
        "storing" -> "staging"
        "activating" -> "activating"
        "error" -> "error"
        else -> "idle"
    }

    // An unrecognized severity becomes error, a code or message left blank after trimming gets a
    // default text, and a blank occurredAt is set to now.
    private fun normalizeError(event: RuntimeErrorEvent): RuntimeErrorEvent {
        val severity = event.severity.lowercase().takeIf { it in setOf("info", "warning", "error", "critical") } ?: "error"
        return event.copy(
            code = event.code.trim().ifBlank { "player_internal_error" },
            severity = severity,
            message = event.message.trim().ifBlank { "WelcomeTV player runtime error" },
            occurredAt = event.occurredAt.ifBlank { IsoTime.now() }
        )
    }

    // Serializes the normalized event for postRuntimeError; context is wrapped in a new
    // JSONObject.
    private fun RuntimeErrorEvent.toJson(): JSONObject {
        return JSONObject()
            .put("code", code)
            .put("severity", severity)
            .put("recoverable", recoverable)
            .put("message", message)
            .put("occurred_at", occurredAt)
            .put("context", JSONObject(context))
    }

    // Keeps the key with JSON null when value is null, so the field is always present in the
    // document.
    private fun JSONObject.putNullable(name: String, value: Any?): JSONObject {
        return put(name, value ?: JSONObject.NULL)
    }

    private companion object {
        private const val HTTP_UNAUTHORIZED = 401
    }
}
