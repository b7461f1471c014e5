/*
 * Watches playback progress and on-disk cache health, applies recovery steps and folds every
 * outcome into one RecoverySnapshot published through onSnapshot. A single background thread runs
 * startup sanitizing, a fixed-delay watchdog tick and a repeating cache audit. The host feeds in
 * playback snapshots, foreground changes and memory trims. Steps that touch the UI (restarting
 * playback, switching manifest, refreshing content, restarting the activity) are posted to the
 * main looper and skipped once shutdown has run. Call start once, use onForeground and
 * onBackground to arm and disarm the watchdog, and call shutdown to stop for good; a released
 * coordinator cannot be started again.
 */
package app.welcometv.player.recovery

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.welcometv.player.playback.PlaybackSnapshot
import app.welcometv.player.playback.PlaybackState
import app.welcometv.player.config.AppConfig
import app.welcometv.player.util.IsoTime
import java.util.ArrayDeque
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class RecoveryCoordinator(
    context: Context,
    private val playbackSnapshot: () -> PlaybackSnapshot,
    private val restartPlayback: (String) -> Unit,
    private val switchManifest: (String) -> Unit,
    private val refreshContent: () -> Unit,
    private val restartActivity: (String) -> Unit,
    private val onRecoveryEvent: (RecoveryAction, String) -> Unit = { _, _ -> },
    private val onSnapshot: (RecoverySnapshot) -> Unit = {}
) {
    private val storage = StorageHealthManager(context.applicationContext)
    private val main = Handler(Looper.getMainLooper())
    // A single thread means sanitizing, ticks, audits and manual requests run one at a time and
    // never overlap each other.
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { Thread(it, "wtv-recovery") }
    private val running = AtomicBoolean(false)
    // Holds elapsedRealtime timestamps of playback restarts, oldest first; it is trimmed to the
    // restart window on each recovery attempt.
    private val restartHistory = ArrayDeque<Long>()
    @Volatile private var snapshot = RecoverySnapshot()
    @Volatile private var foreground = false
    @Volatile private var released = false
    // Progress means any change of the key built by progressKey, and lastProgressElapsed records
    // when that key last changed; the watchdog deadlines are measured from it.
    private var lastProgressKey = ""
    private var lastProgressElapsed = SystemClock.elapsedRealtime()
    // Remembering the last ERROR and renderer-crash texts lets each distinct failure trigger at
    // most one recovery.
    private var lastErrorSignature = ""
    private var lastWebViewCrashSignature = ""
    // Starting at 0 makes the first tick check storage as soon as device uptime reaches the
    // storage check interval.
    private var lastStorageCheckElapsed = 0L
    private var watchdogFuture: ScheduledFuture<*>? = null
    private var auditFuture: ScheduledFuture<*>? = null

    fun currentSnapshot(): RecoverySnapshot = snapshot

    fun start() {
        // compareAndSet turns repeat calls into no-ops.
        if (released || !running.compareAndSet(false, true)) return
        executor.execute {
            // Submitted before the schedules exist, so on the single thread it runs ahead of any
            // delayed tick or audit; a thrown error becomes a Result that carries only the
            // message.
            val startup = runCatching { storage.startupSanitize() }.getOrElse {
                StorageHealthManager.Result(message = "Startup sanitation failed: ${it.message}")
            }
            mergeStorage(startup, RecoveryAction.STARTUP_SANITIZE, startup.message, startup.pointerRecovered)
        }
        watchdogFuture = executor.scheduleWithFixedDelay({ guardedTick() }, AppConfig.RECOVERY_WATCHDOG_INTERVAL_MS, AppConfig.RECOVERY_WATCHDOG_INTERVAL_MS, TimeUnit.MILLISECONDS)
        // Full cache audit shortly after start, then every six hours.
        auditFuture = executor.scheduleWithFixedDelay({ runFullAudit("periodic") }, AppConfig.RECOVERY_STARTUP_AUDIT_DELAY_MS, AppConfig.RECOVERY_CACHE_AUDIT_INTERVAL_MS, TimeUnit.MILLISECONDS)
    }

    fun onForeground() {
        foreground = true
        // Resetting the progress clock keeps time spent in the background from counting against
        // the watchdog; SAFE_MODE is kept, and any other health becomes HEALTHY.
        lastProgressElapsed = SystemClock.elapsedRealtime()
        lastProgressKey = progressKey(playbackSnapshot())
        publish(snapshot.copy(watchdogArmed = true, health = if (snapshot.health == RecoveryHealth.SAFE_MODE) snapshot.health else RecoveryHealth.HEALTHY))
    }

    fun onBackground() {
        foreground = false
        publish(snapshot.copy(watchdogArmed = false))
    }

    fun onPlaybackSnapshot(value: PlaybackSnapshot) {
        if (released) return
        val key = progressKey(value)
        // A new key means playback moved on; health returns to HEALTHY unless the new state is an
        // error state or safe mode is on.
        if (key != lastProgressKey) {
            lastProgressKey = key
            lastProgressElapsed = SystemClock.elapsedRealtime()
            if (value.state !in setOf(PlaybackState.ERROR, PlaybackState.MEDIA_ERROR) && snapshot.health != RecoveryHealth.SAFE_MODE) {
                publish(snapshot.copy(health = RecoveryHealth.HEALTHY))
            }
        }
        // A case-insensitive match in the error text marks a WebView renderer crash; any other
        // text gives an empty signature and no action.
        val crashSignature = value.lastError.takeIf {
            it.contains("WebView renderer process", true) || it.contains("render process gone", true)
        }.orEmpty()
        if (crashSignature.isNotBlank() && crashSignature != lastWebViewCrashSignature) {
            lastWebViewCrashSignature = crashSignature
            recordAction(RecoveryAction.WEBVIEW_PROCESS_RESTART, crashSignature, countRecovery = true)
            main.post { if (!released) restartActivity(crashSignature) }
        }
    }

    fun requestManualRecovery(reason: String = "Manual diagnostics recovery") {
        // manual = true bypasses the circuit breaker, but the restart is still added to
        // restartHistory.
        executor.execute { attemptPlaybackRecovery(reason, manual = true) }
    }

    fun requestManualAudit() {
        executor.execute { runFullAudit("manual") }
    }

    fun onTrimMemory(level: Int) {
        if (released) return
        recordAction(RecoveryAction.MEMORY_TRIM, "Android memory trim level $level received.", countRecovery = false)
        // Every trim level is recorded without counting as a recovery; only RUNNING_LOW and higher
        // also queue a storage check, which cleans up only when free space is under the minimum.
        if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) executor.execute { enforceStorage("memory-pressure") }
    }

    fun shutdown() {
        if (released) return
        released = true
        foreground = false
        watchdogFuture?.cancel(true)
        auditFuture?.cancel(true)
        // shutdownNow interrupts a running task; work already posted to the main thread checks
        // released before acting.
        executor.shutdownNow()
    }

    private fun guardedTick() {
        if (released) return
        val started = SystemClock.elapsedRealtime()
        // runCatching keeps exceptions inside the task, because one escaping a fixed-delay
        // schedule would cancel all later ticks; failures are published as DEGRADED instead.
        runCatching {
            // Storage is checked on its own interval even in the background or in safe mode, while
            // the playback checks below need foreground and no safe mode.
            if (started - lastStorageCheckElapsed >= AppConfig.RECOVERY_STORAGE_CHECK_INTERVAL_MS) {
                lastStorageCheckElapsed = started
                enforceStorage("periodic")
            }
            if (!foreground || snapshot.health == RecoveryHealth.SAFE_MODE) return
            val value = playbackSnapshot()
            when (value.state) {
                PlaybackState.PLAYING -> {
                    // A PLAYING slide gets its own duration plus a grace period; for example,
                    // durationMs 0 is raised to 1, so the deadline becomes 1 ms plus the grace.
                    val slideDeadline = value.durationMs.coerceAtLeast(1L) + AppConfig.RECOVERY_WATCHDOG_GRACE_MS
                    if (started - lastProgressElapsed > slideDeadline) {
                        attemptPlaybackRecovery("Playback watchdog: slide ${value.slideIndex + 1}/${value.slideCount} exceeded its transition deadline.")
                    }
                }
                // LOADING gets the media load timeout plus its own grace before a restart.
                PlaybackState.LOADING -> if (started - lastProgressElapsed > AppConfig.PLAYBACK_MEDIA_LOAD_TIMEOUT_MS + AppConfig.RECOVERY_LOADING_GRACE_MS) {
                    attemptPlaybackRecovery("Playback watchdog: renderer remained LOADING beyond the media timeout.")
                }
                PlaybackState.ERROR -> {
                    // The key combines manifest, slide and error text, so the same error on the
                    // same slide triggers only one restart; MEDIA_ERROR falls to the else branch.
                    val signature = "${value.manifestVersion}|${value.currentSlideId}|${value.lastError}"
                    if (signature.isNotBlank() && signature != lastErrorSignature) {
                        lastErrorSignature = signature
                        attemptPlaybackRecovery("Playback entered ERROR: ${value.lastError.ifBlank { value.message }}")
                    }
                }
                else -> Unit
            }
        }.onFailure { error ->
            publish(snapshot.copy(health = RecoveryHealth.DEGRADED, message = "Recovery tick failed: ${error.message}"))
        }
    }

    private fun attemptPlaybackRecovery(reason: String, manual: Boolean = false) {
        val started = SystemClock.elapsedRealtime()
        // Only restarts from the last ten minutes count towards the circuit breaker.
        while (restartHistory.isNotEmpty() && started - restartHistory.first() > AppConfig.RECOVERY_RESTART_WINDOW_MS) restartHistory.removeFirst()
        // If the limit were 3 and three restarts were still inside the window, a fourth automatic
        // attempt would switch to SAFE_MODE and disarm the watchdog without restarting, and
        // guardedTick then stops checking playback.
        if (!manual && restartHistory.size >= AppConfig.RECOVERY_MAX_PLAYBACK_RESTARTS) {
            val message = "Automatic playback recovery circuit breaker opened after ${restartHistory.size} restart(s): $reason"
            publish(snapshot.copy(health = RecoveryHealth.SAFE_MODE, watchdogArmed = false, lastAction = RecoveryAction.PLAYBACK_RESTART, lastReason = reason, lastRecoveryAt = IsoTime.now(), message = message))
            onRecoveryEvent(RecoveryAction.PLAYBACK_RESTART, message)
            return
        }
        restartHistory.addLast(started)
        recordAction(RecoveryAction.PLAYBACK_RESTART, reason, countRecovery = true, playbackRestart = true)
        // Resetting the progress clock gives the restarted playback a full deadline before the
        // watchdog can fire again.
        lastProgressElapsed = started
        main.post { if (!released) restartPlayback(reason) }
    }

    private fun runFullAudit(trigger: String) {
        if (released) return
        val result = runCatching { storage.auditActive() }.getOrElse {
            StorageHealthManager.Result(lastAuditAt = IsoTime.now(), message = "Cache audit failed: ${it.message}")
        }
        val rollback = result.rollbackManifestVersion
        // A non-blank rollback version turns the audit into MANIFEST_ROLLBACK; corrupt assets or a
        // rollback count as a recovery, and the reason is prefixed with the trigger, for example
        // "manual: " followed by the audit message.
        mergeStorage(result, if (rollback.isBlank()) RecoveryAction.CACHE_AUDIT else RecoveryAction.MANIFEST_ROLLBACK, "$trigger: ${result.message}", result.corruptAssets > 0 || rollback.isNotBlank())
        if (rollback.isNotBlank()) main.post { if (!released) switchManifest(rollback) }
        if (result.corruptAssets > 0) main.post { if (!released) refreshContent() }
    }

    private fun enforceStorage(trigger: String) {
        if (released) return
        // currentResult is not wrapped in runCatching, so a failure there propagates to the
        // caller.
        val current = storage.currentResult()
        // At least 256 MiB free counts as healthy.
        if (current.freeBytes >= AppConfig.RECOVERY_STORAGE_MIN_FREE_BYTES) {
            // With enough free space, only the figures are refreshed: NONE keeps the previous
            // lastAction and nothing counts as a recovery.
            mergeStorage(current, RecoveryAction.NONE, current.message.ifBlank { "Storage healthy." }, false)
            return
        }
        val result = runCatching { storage.enforceStoragePolicy() }.getOrElse {
            StorageHealthManager.Result(message = "Storage cleanup failed: ${it.message}")
        }
        mergeStorage(result, RecoveryAction.STORAGE_CLEANUP, "$trigger: ${result.message}", result.storageCleaned)
        if (result.storageCleaned) main.post { if (!released) refreshContent() }
    }

    private fun mergeStorage(result: StorageHealthManager.Result, action: RecoveryAction, reason: String, countRecovery: Boolean) {
        // A freeBytes of 0 is not treated as low; only values from 1 up to one byte under the
        // minimum, or any corrupt asset, count as degraded.
        val degraded = result.corruptAssets > 0 || (result.freeBytes in 1 until AppConfig.RECOVERY_STORAGE_MIN_FREE_BYTES)
        // Health precedence is SAFE_MODE kept, then RECOVERING for a rollback or counted recovery,
        // then DEGRADED, else HEALTHY. Removal counters accumulate, while corruptAssets, the byte
        // figures and the rollback version take the latest result; blank strings fall back to the
        // previous values.
        snapshot = snapshot.copy(
            health = when {
                snapshot.health == RecoveryHealth.SAFE_MODE -> RecoveryHealth.SAFE_MODE
                action == RecoveryAction.MANIFEST_ROLLBACK || countRecovery -> RecoveryHealth.RECOVERING
                degraded -> RecoveryHealth.DEGRADED
                else -> RecoveryHealth.HEALTHY
            },
            lastAction = if (action == RecoveryAction.NONE) snapshot.lastAction else action,
            lastReason = reason.ifBlank { snapshot.lastReason },
            recoveryCount = snapshot.recoveryCount + if (countRecovery) 1 else 0,
            storageCleanups = snapshot.storageCleanups + if (action == RecoveryAction.STORAGE_CLEANUP && result.storageCleaned) 1 else 0,
            corruptAssets = result.corruptAssets,
            tempFilesRemoved = snapshot.tempFilesRemoved + result.tempFilesRemoved,
            orphanFilesRemoved = snapshot.orphanFilesRemoved + result.orphanFilesRemoved,
            cacheBytes = result.cacheBytes,
            freeBytes = result.freeBytes,
            totalBytes = result.totalBytes,
            activeManifestVersion = result.activeManifestVersion.ifBlank { snapshot.activeManifestVersion },
            rollbackManifestVersion = result.rollbackManifestVersion,
            lastAuditAt = result.lastAuditAt.ifBlank { snapshot.lastAuditAt },
            lastRecoveryAt = if (countRecovery) IsoTime.now() else snapshot.lastRecoveryAt,
            message = reason.ifBlank { result.message.ifBlank { snapshot.message } }
        )
        publish(snapshot)
        // An event goes out only for a real action with a reason that either counted as a recovery
        // or left storage degraded.
        if (action != RecoveryAction.NONE && reason.isNotBlank() && (countRecovery || degraded)) onRecoveryEvent(action, reason)
    }

    private fun recordAction(action: RecoveryAction, reason: String, countRecovery: Boolean, playbackRestart: Boolean = false) {
        // Unlike mergeStorage, this always emits the event and sets RECOVERING unless in
        // SAFE_MODE, even when countRecovery is false, as for memory trims.
        snapshot = snapshot.copy(
            health = if (snapshot.health == RecoveryHealth.SAFE_MODE) RecoveryHealth.SAFE_MODE else RecoveryHealth.RECOVERING,
            lastAction = action,
            lastReason = reason,
            recoveryCount = snapshot.recoveryCount + if (countRecovery) 1 else 0,
            playbackRestarts = snapshot.playbackRestarts + if (playbackRestart) 1 else 0,
            lastRecoveryAt = if (countRecovery) IsoTime.now() else snapshot.lastRecoveryAt,
            message = reason
        )
        publish(snapshot)
        onRecoveryEvent(action, reason)
    }

    // Any change in state, manifest, slide index, loop count or slide id counts as progress, so
    // replaying the same slide in a new loop still changes the key.
    private fun progressKey(value: PlaybackSnapshot): String =
        listOf(value.state.wireValue, value.manifestVersion, value.slideIndex.toString(), value.loopCount.toString(), value.currentSlideId.toString()).joinToString("|")

    // onSnapshot runs on whichever thread publishes: the executor thread or the caller of a public
    // method.
    private fun publish(value: RecoverySnapshot) {
        snapshot = value
        onSnapshot(value)
    }
}
