/*
 * Turns the app's runtime snapshots into the service menu's report and a graded health check.
 * snapshot() appends one section per subsystem in a fixed order, and every row goes through
 * line(), so blank or null values print as a dash. runHealthCheck() grades the same snapshots into
 * PASS, WARN or FAIL rows and heads them with counts per verdict. Both also take live readings
 * from network(), memory() and storage(), which fall back to a default or null when the system
 * call throws. A failed read therefore shows as a dash, "unknown" or "?" instead of raising an
 * exception.
 */
package app.welcometv.player.diagnostics

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.StatFs
import android.webkit.WebView
import app.welcometv.player.config.AppConfig
import app.welcometv.player.kiosk.KioskController
import app.welcometv.player.kiosk.PlayerMode
import app.welcometv.player.playback.PlaybackSnapshot
import app.welcometv.player.playback.PlaybackState
import app.welcometv.player.playback.html.HtmlRuntimeState
import app.welcometv.player.provisioning.ProvisioningSnapshot
import app.welcometv.player.recovery.RecoveryHealth
import app.welcometv.player.recovery.RecoverySnapshot
import app.welcometv.player.reporter.CoreRuntimeSnapshot
import app.welcometv.player.reporter.StatusReporterSnapshot
import java.net.URI
import java.util.Locale

/**
 * Service-menu diagnostics text and health check. Both run on the main thread (the text every
 * second), so they only format the given snapshots plus cheap system reads: no database, no file
 * tree walk, no network, no player calls. Tokens are never printed; URLs appear as host only.
 */
class DeviceDiagnostics(context: Context) {
    /**
     * Holds the application context instead of the one passed in; every system service and
     * resource read below goes through it.
     */
    private val appContext = context.applicationContext

    /**
     * Declaration order matters: maxOf in warnIf compares by it (PASS < WARN < FAIL), and the
     * summary in runHealthCheck reads counts 0, 1 and 2 as pass, warn and fail.
     */
    private enum class Verdict { PASS, WARN, FAIL }

    // The WebView provider cannot change while the process lives, so it is read once.
    private val webViewVersion: String by lazy {
        // Below API 26 the provider lookup is never called; from 26 on, a null package reads
        // "none" and any thrown error reads "unavailable".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) "unknown (API < 26)"
        else runCatching { WebView.getCurrentWebViewPackage()?.let { "${it.packageName} ${it.versionName}" } ?: "none" }
            .getOrDefault("unavailable")
    }

    /**
     * Rebuilds the whole report on each call from the passed snapshots plus live network, memory,
     * storage and display reads. Sections always appear in the same order, and rows inside them
     * are fixed except the activation and current-download rows, which are conditional.
     */
    fun snapshot(
        lifecycleState: String,
        provisioningSnapshot: ProvisioningSnapshot,
        playbackSnapshot: PlaybackSnapshot,
        recoverySnapshot: RecoverySnapshot,
        coreRuntimeSnapshot: CoreRuntimeSnapshot,
        reporterSnapshot: StatusReporterSnapshot,
        mode: PlayerMode,
        kioskSnapshot: KioskController.Snapshot,
    ): CharSequence = buildString {
        val (online, transport) = network()
        // A failed memory read leaves mem null, which line() prints as a dash; with 1 GiB free of
        // 2 GiB the row reads "1024.0 MB free of 2048.0 MB".
        val mem = memory()
        val disk = storage()
        val dm = appContext.resources.displayMetrics
        append("APP / DEVICE\n")
        line("lifecycle / mode", "$lifecycleState / ${mode.wireValue}")
        line("version", "${dash(AppConfig.appVersion)} · ${AppConfig.buildLabel} · ${AppConfig.buildChannel}")
        line("device", "${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE}) · Android ${Build.VERSION.RELEASE} · API ${Build.VERSION.SDK_INT}")
        line("display", "${dm.widthPixels}x${dm.heightPixels} · ${dm.densityDpi} dpi")
        line("memory", mem?.let { "${size(it.availMem)} free of ${size(it.totalMem)}${if (it.lowMemory) " · LOW" else ""}" })
        // Storage and network share one row: storage falls back to a dash, while the network part
        // always has values, at worst "unknown · internet false".
        line("storage / network", "${disk?.let { "${size(it.first)} free of ${size(it.second)}" } ?: "—"} / $transport · internet $online")
        line("webview", webViewVersion)

        val k = kioskSnapshot
        append("\nKIOSK\n")
        line("mode", "${k.mode.wireValue} · home alias ${k.homeAliasEnabled} · default home ${k.defaultHome} · boot launch ${k.bootLaunchEnabled}")
        line("device owner / lock task", "${k.deviceOwner} / ${k.lockTaskActive}")

        val p = provisioningSnapshot
        append("\nPROVISIONING\n")
        line("state", "${p.state.wireValue} · ${p.message}")
        // The activation code and its expiry are shown only while no credential is stored.
        if (!p.credentialStored) line("activation", "${dash(p.activationCode)} · expires ${dash(p.activationExpiresAt)}")
        line("installation / core device", "${dash(p.installationUuid)} / ${dash(p.coreDeviceUuid)} · credential ${p.credentialStored}")
        line("player", "${dash(p.playerCode)} · ${dash(p.playerUuid)} · room ${dash(p.roomLabel)}")
        // playerEnabled is nullable: null prints a dash, otherwise true or false.
        line("enabled / slideshow", "${p.playerEnabled ?: "—"} / ${p.slideshowId ?: "—"}")
        line("config", "schema ${p.configSchema} · rev ${dash(p.configRevision)} · ${dash(p.configSource)} · status every ${p.statusIntervalSeconds}s")
        // Blank entitlement parts are dropped before joining; if all four are blank, the empty
        // result prints as a dash.
        line("entitlement", listOf(p.entitlementStatus, p.entitlementSlotType, p.entitlementMode, p.entitlementValidUntil).filter { it.isNotBlank() }.joinToString(" · "))
        // trim() turns the single space left by two blank error fields into an empty string, so
        // that dash() can replace it.
        line("last core success / error", "${dash(p.lastCoreSuccessAt)} / ${dash("${p.lastErrorCode} ${p.lastErrorMessage}".trim())}")

        append("\nSYNC\n")
        line("state", "${p.manifestSyncState} · last ${dash(p.lastManifestSyncAt)} · error ${dash(p.manifestError)}")
        line("manifest", "${dash(p.manifestVersion)} · schema ${p.manifestSchema} · ${dash(p.manifestSource)} · active ${dash(p.activeManifestVersion)}")
        line("assets", "required ${p.assetsRequired} · cached ${p.assetsCached} · downloaded ${p.assetsDownloaded} · missing ${p.assetsMissing} · ${size(p.cacheBytes)}")
        // The current-download row appears only while a file name is set.
        if (p.syncCurrentFilename.isNotBlank()) {
            line("current", "#${p.syncCurrentIndex} ${p.syncCurrentFilename} · ${size(p.syncCurrentBytes)} / ${size(p.syncCurrentTotalBytes)}")
        }

        val pb = playbackSnapshot
        append("\nPLAYBACK\n")
        line("state", "${pb.state.wireValue} · ${pb.message} · error ${dash(pb.lastError)}")
        line("manifest", "${dash(pb.manifestVersion)} · pending ${dash(pb.pendingManifestVersion)}")
        // slideIndex is zero-based, so index 0 of 3 slides prints "1/3".
        line("slide", "${pb.slideIndex + 1}/${pb.slideCount} · ${dash(pb.currentType)} · #${pb.currentSlideId} ${pb.currentFilename}")
        // Integer division truncates to whole seconds: 2,999 ms prints as 2s.
        line("time", "${pb.elapsedMs / 1000}s / ${pb.durationMs / 1000}s · ${dash(pb.durationMode)} · loops ${pb.loopCount} · video loop ${pb.videoLoop} · media audio ${pb.mediaAudioRequested}")
        line("skipped", "html ${pb.htmlSlidesSkipped} of ${pb.htmlSlidesAvailable} · invalid media ${pb.invalidMediaSkipped} · failures ${pb.consecutiveFailures}")

        val a = pb.audio
        append("\nAUDIO\n")
        line("mode", "${a.mode.wireValue} (desired ${a.desiredMode.wireValue}) · focus ${a.focusState} · video audible ${a.videoAudible} · error ${dash(a.lastError)}")
        line("background", "${dash(a.backgroundFilename)} · playing ${a.backgroundPlaying} · loop ${a.backgroundLoop} · ${a.backgroundPositionMs / 1000}s / ${a.backgroundDurationMs / 1000}s")

        val h = pb.html
        append("\nHTML\n")
        line("state", "${h.state.wireValue} · ${dash(h.label)} · ${dash(h.source)} · cache ${dash(h.cacheState)}")
        line("resources", "${h.resourceCount} · failed ${h.resourceFailures} · last success ${dash(h.lastSuccessAt)} · error ${dash(h.lastError)}")

        val r = recoverySnapshot
        append("\nRECOVERY\n")
        line("health", "${r.health.wireValue} · watchdog ${r.watchdogArmed} · ${r.message}")
        line("last action", "${r.lastAction.wireValue} ${r.lastReason} · at ${dash(r.lastRecoveryAt)} · audit ${dash(r.lastAuditAt)}")
        line("counts", "recoveries ${r.recoveryCount} · restarts ${r.playbackRestarts} · cleanups ${r.storageCleanups} · corrupt ${r.corruptAssets} · temp ${r.tempFilesRemoved} · orphans ${r.orphanFilesRemoved}")
        line("storage", "cache ${size(r.cacheBytes)} · free ${size(r.freeBytes)} of ${size(r.totalBytes)}")
        line("manifests", "active ${dash(r.activeManifestVersion)} · rollback ${dash(r.rollbackManifestVersion)}")

        val c = coreRuntimeSnapshot
        append("\nCORE RUNTIME\n")
        line("lifecycle", "${c.lifecycle} · ${c.lastRuntimeMessage}")
        line("status", "every ${c.statusIntervalSeconds}s · HTTP ${c.lastStatusHttpCode} · failures ${c.consecutiveStatusFailures} · error ${dash(c.lastCoreErrorCode)}")
        line("status at", "attempt ${dash(c.lastStatusAttemptAt)} · success ${dash(c.lastStatusSuccessAt)} · server ${dash(c.lastServerReceivedAt)}")
        line("capabilities", "${c.capabilitiesState} · ${c.lastCapabilitiesMessage} · HTTP ${c.lastCapabilitiesHttpCode} · schema ${c.lastCapabilitiesSchemaVersion} · error ${dash(c.lastCapabilitiesErrorCode)}")
        line("capabilities at", "attempt ${dash(c.lastCapabilitiesAttemptAt)} · success ${dash(c.lastCapabilitiesSuccessAt)}")
        line("errors", "${c.errorDeliveryState} · queue ${c.errorQueueDepth} · ${c.errorDeliveryMessage}")
        line("errors last", "${dash(c.lastErrorCode)} · HTTP ${c.lastErrorHttpCode} · ${dash(c.lastErrorUuid)}${if (c.lastErrorAttentionRequired) " · ATTENTION" else ""} · at ${dash(c.lastErrorDeliveryAt)} · accepted ${dash(c.lastAcceptedErrorAt)}")

        val rep = reporterSnapshot
        append("\nSTATUS REPORTER\n")
        line("state", "${rep.state} · ${rep.reason} · player ${dash(rep.playerId)} · display ${rep.displayState}")
        // Only the endpoint's host is printed, and the token only as configured or missing; a URL
        // that does not parse or has no host prints a dash.
        line("endpoint", "${dash(host(rep.endpoint))} · script ${dash(rep.scriptVersion)} · token ${if (rep.hasApiToken) "configured" else "missing"}")
        line("last", "attempt ${dash(rep.lastAttemptAt)} · success ${dash(rep.lastSuccessAt)} · HTTP ${rep.lastHttpStatus} · ${rep.lastLatencyMs} ms")
        line("next", "in ${rep.nextReportInSeconds}s · failures ${rep.consecutiveFailures} · trigger ${dash(rep.lastTrigger)}")
    }

    /**
     * Adds exactly one row per area in a fixed order: credential, entitlement, assignment,
     * content, playback, audio, HTML, recovery, CORE, reporter, kiosk, device. The three counts
     * therefore always add up to twelve.
     */
    fun runHealthCheck(
        provisioningSnapshot: ProvisioningSnapshot,
        playbackSnapshot: PlaybackSnapshot,
        recoverySnapshot: RecoverySnapshot,
        coreRuntimeSnapshot: CoreRuntimeSnapshot,
        reporterSnapshot: StatusReporterSnapshot,
        mode: PlayerMode,
        kioskSnapshot: KioskController.Snapshot,
    ): CharSequence {
        val checks = mutableListOf<Pair<Verdict, String>>()
        // Each row keeps its verdict for counting and prints as the verdict name, two spaces, the
        // part and the detail.
        fun add(verdict: Verdict, part: String, detail: String) { checks += verdict to "$verdict  $part: $detail" }
        // Raises a verdict to at least WARN when the condition holds; FAIL stays FAIL, so a
        // secondary issue never lowers a failure.
        fun warnIf(verdict: Verdict, condition: Boolean) = if (condition) maxOf(verdict, Verdict.WARN) else verdict
        // The same free-space floor is used for the recovery row and for the live device row.
        val floor = AppConfig.RECOVERY_STORAGE_MIN_FREE_BYTES

        val p = provisioningSnapshot
        if (p.credentialStored) add(Verdict.PASS, "Credential", "Device credential stored.")
        else add(Verdict.FAIL, "Credential", "Not activated (${p.state.wireValue}), code ${dash(p.activationCode)}.")
        // Only an explicit false fails; null passes with its own "Not reported yet." message.
        if (p.playerEnabled != false) add(Verdict.PASS, "Entitlement", if (p.playerEnabled == true) "Player enabled." else "Not reported yet.")
        else add(Verdict.FAIL, "Entitlement", "Player disabled: ${dash(p.entitlementStatus)}, valid until ${dash(p.entitlementValidUntil)}.")
        if (p.slideshowId != null) add(Verdict.PASS, "Assignment", "Slideshow ${p.slideshowId}.")
        else add(Verdict.WARN, "Assignment", "No slideshow assigned.")
        val sync = p.manifestSyncState
        when {
            // An error sync state is checked first and always fails. PASS then needs ready or
            // ready_offline, no missing assets and an active manifest version, so "ready" with 2
            // missing assets falls to WARN.
            sync == "error" -> add(Verdict.FAIL, "Content", p.manifestError.ifBlank { "Manifest sync failed." })
            sync in setOf("ready", "ready_offline") && p.assetsMissing == 0 && p.activeManifestVersion.isNotBlank() ->
                add(Verdict.PASS, "Content", "Manifest ${p.activeManifestVersion} ($sync), ${p.assetsCached} assets cached.")
            else -> add(Verdict.WARN, "Content", "Sync $sync, ${p.assetsMissing} assets missing, active ${dash(p.activeManifestVersion)}.")
        }

        val pb = playbackSnapshot
        // PLAYING and PAUSED pass, MEDIA_ERROR and ERROR fail, and every other state warns.
        val playing = grade(pb.state, setOf(PlaybackState.PLAYING, PlaybackState.PAUSED), setOf(PlaybackState.MEDIA_ERROR, PlaybackState.ERROR))
        // A failing row shows the last error, or the status message when the error is blank.
        add(playing, "Playback", if (playing == Verdict.FAIL) "${pb.state.wireValue}, ${pb.consecutiveFailures} failures: ${pb.lastError.ifBlank { pb.message }}"
            else "${pb.state.wireValue}, slide ${pb.slideIndex + 1}/${pb.slideCount}: ${pb.message}")
        val audio = pb.audio
        // Audio can only pass or warn: a recorded error, or focus "denied" or "lost", warns.
        add(
            warnIf(Verdict.PASS, audio.lastError.isNotBlank() || audio.focusState in setOf("denied", "lost")), "Audio",
            "${audio.mode.wireValue}, focus ${audio.focusState}. ${audio.lastError}".trim(),
        )
        val html = pb.html
        // ERROR fails outright; PARTIAL or any failed resource only warns.
        val htmlVerdict = if (html.state == HtmlRuntimeState.ERROR) Verdict.FAIL
        else warnIf(Verdict.PASS, html.state == HtmlRuntimeState.PARTIAL || html.resourceFailures > 0)
        add(htmlVerdict, "HTML", "${html.state.wireValue}, ${html.resourceFailures} of ${html.resourceCount} resources failed. ${html.lastError}".trim())

        val r = recoverySnapshot
        // Free bytes count as low only from 1 up to floor minus 1, so a reading of 0 is not
        // flagged here.
        val lowFree = r.freeBytes in 1 until floor
        add(
            warnIf(grade(r.health, setOf(RecoveryHealth.HEALTHY), setOf(RecoveryHealth.SAFE_MODE)), r.corruptAssets > 0 || lowFree), "Recovery",
            "${r.health.wireValue}, ${r.corruptAssets} corrupt assets, ${size(r.freeBytes)} free${if (lowFree) " (low)" else ""}.",
        )
        val c = coreRuntimeSnapshot
        // Issues are listed only for capabilities not "published" and for error delivery in
        // "auth_error" or "error"; each one adds a clause to the detail.
        val coreIssues = listOfNotNull(
            "capabilities ${c.capabilitiesState}".takeIf { c.capabilitiesState != "published" },
            "error delivery ${c.errorDeliveryState}".takeIf { c.errorDeliveryState in setOf("auth_error", "error") },
        )
        add(
            warnIf(grade(c.lifecycle, setOf("online"), setOf("auth_error", "released")), coreIssues.isNotEmpty()), "CORE",
            (listOf(c.lifecycle) + coreIssues).joinToString(", ") + ".",
        )
        val rep = reporterSnapshot
        // "online" passes, "auth_missing" and "auth_error" fail, and any other state warns.
        add(grade(rep.state, setOf("online"), setOf("auth_missing", "auth_error")), "Reporter", "${rep.state}: ${rep.reason}")

        val k = kioskSnapshot
        when {
            // Checked in order: an unset mode warns, and any mode but WTV_BOX passes without kiosk
            // checks. A box passes only as default home, or with device owner plus an active lock
            // task.
            mode == PlayerMode.UNSET -> add(Verdict.WARN, "Kiosk", "Player mode not chosen.")
            mode != PlayerMode.WTV_BOX -> add(Verdict.PASS, "Kiosk", "${mode.wireValue}, no kiosk needed.")
            k.defaultHome || (k.deviceOwner && k.lockTaskActive) ->
                add(Verdict.PASS, "Kiosk", if (k.defaultHome) "Default home app." else "Managed lock task.")
            else -> add(Verdict.WARN, "Kiosk", "Best effort: home alias ${k.homeAliasEnabled}, boot launch ${k.bootLaunchEnabled}.")
        }
        // The device row reads live system state instead of a snapshot; if storage cannot be read
        // it prints "?" and raises no low-storage issue.
        val (online, transport) = network()
        val free = storage()?.first
        val deviceIssues = listOfNotNull(
            "no internet ($transport)".takeIf { !online },
            "low storage".takeIf { free != null && free < floor },
            "low memory".takeIf { memory()?.lowMemory == true },
        )
        add(warnIf(Verdict.PASS, deviceIssues.isNotEmpty()), "Device", (listOf("$transport, ${free?.let(::size) ?: "?"} free") + deviceIssues).joinToString(", ") + ".")

        // Counts are taken per Verdict entry in declaration order, so counts[0], counts[1] and
        // counts[2] are pass, warn and fail.
        val counts = Verdict.entries.map { v -> checks.count { it.first == v } }
        return "HEALTH CHECK\n${counts[0]} pass · ${counts[1]} warn · ${counts[2]} fail\n" + checks.joinToString("\n") { it.second }
    }

    /**
     * Compares by equality, so the value and the set members must be of the same type. Pass is
     * checked before fail, and a value in neither set warns.
     */
    private fun grade(value: Any, pass: Set<Any>, fail: Set<Any>): Verdict = when (value) {
        in pass -> Verdict.PASS
        in fail -> Verdict.FAIL
        else -> Verdict.WARN
    }

    /**
     * A null value and a blank string both print as a dash.
     */
    private fun StringBuilder.line(key: String, value: Any?) {
        append(key).append(": ").append(dash(value?.toString().orEmpty())).append('\n')
    }

    /**
     * ifBlank also catches whitespace-only strings.
     */
    private fun dash(value: String): String = value.ifBlank { "—" }

    /** Active network's transport and INTERNET capability, read the same way as NetworkMonitor. */
    private fun network(): Pair<Boolean, String> = runCatching {
        // Any exception thrown in this block yields (false, "unknown").
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        // Transport is picked by priority, so a network reporting both ethernet and wifi shows as
        // ethernet; missing capabilities read "none" and give internet false.
        val transport = when {
            caps == null -> "none"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }
        (caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true) to transport
    }.getOrDefault(false to "unknown")

    /**
     * Returns null when the read throws; callers print a dash or skip the low-memory issue.
     */
    private fun memory(): ActivityManager.MemoryInfo? = runCatching {
        ActivityManager.MemoryInfo().also { (appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(it) }
    }.getOrNull()

    /** Free and total bytes of the volume that holds filesDir. */
    private fun storage(): Pair<Long, Long>? = runCatching {
        // first is available bytes and second is total bytes; a throwing read returns null.
        StatFs(appContext.filesDir.path).let { it.availableBytes to it.totalBytes }
    }.getOrNull()

    /**
     * Keeps only the host, dropping path and query; a parse failure or a URL without a host gives
     * an empty string.
     */
    private fun host(url: String): String = runCatching { URI(url).host }.getOrNull().orEmpty()

    /**
     * Divides by 1,048,576, so the unit is binary megabytes; Locale.US keeps the decimal point a
     * dot, and 1,572,864 bytes prints "1.5 MB".
     */
    private fun size(bytes: Long): String = String.format(Locale.US, "%.1f MB", bytes / 1_048_576.0)
}
