/*
 * Hosts the player screen. It builds the playback, provisioning, recovery, status-reporting,
 * network and CORE runtime objects, copies each of their snapshots into RuntimeStateStore, and
 * redraws either one product overlay or the hidden service menu. Snapshot callbacks hop onto the
 * main thread through runOnUiThread, so the snapshot fields and views are written there.
 * Provisioning snapshots decide what the playback coordinator is told to play. Playback, audio,
 * HTML and sync errors are redacted, deduplicated and sent to CORE as RuntimeErrorEvents. In WTV
 * Box mode, onStop schedules a relaunch unless an exit, a reset or a Home-settings grace period
 * suppresses it.
 */
package app.welcometv.player.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentCallbacks2
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.window.OnBackInvokedDispatcher
import androidx.core.view.isVisible
import app.welcometv.player.R
import app.welcometv.player.config.AppConfig
import app.welcometv.player.core.CoreRuntime
import app.welcometv.player.diagnostics.DeviceDiagnostics
import app.welcometv.player.kiosk.KioskController
import app.welcometv.player.kiosk.PlayerMode
import app.welcometv.player.kiosk.PlayerModeStore
import app.welcometv.player.playback.PlaybackCoordinator
import app.welcometv.player.playback.PlaybackSnapshot
import app.welcometv.player.playback.PlaybackState
import app.welcometv.player.playback.PlaybackSurface
import app.welcometv.player.player.PlayerLifecycleState
import app.welcometv.player.provisioning.ActivationStore
import app.welcometv.player.provisioning.CredentialStore
import app.welcometv.player.provisioning.ProvisioningManager
import app.welcometv.player.provisioning.ProvisioningSnapshot
import app.welcometv.player.provisioning.ProvisioningState
import app.welcometv.player.recovery.RecoveryAction
import app.welcometv.player.recovery.RecoveryCoordinator
import app.welcometv.player.recovery.RecoverySnapshot
import app.welcometv.player.reporter.RuntimeErrorEvent
import app.welcometv.player.reporter.StatusReporter
import app.welcometv.player.runtime.NetworkMonitor
import app.welcometv.player.runtime.RuntimeStateStore
import app.welcometv.player.storage.PlayerConfigStore
import app.welcometv.player.storage.db.WtvDatabase
import app.welcometv.player.util.IsoTime
import java.io.File
import java.util.concurrent.Executors

/**
 * Every component is lateinit and is assigned in onCreate. Code that can run before or after that
 * point, such as the callbacks, the ticker, renderProductUi and onDestroy, checks isInitialized
 * before it touches them.
 */
class PlayerActivity : Activity() {
    private lateinit var modeStore: PlayerModeStore
    private lateinit var kioskController: KioskController
    private lateinit var diagnostics: DeviceDiagnostics
    private lateinit var statusReporter: StatusReporter
    private lateinit var networkMonitor: NetworkMonitor
    private lateinit var provisioningManager: ProvisioningManager
    private lateinit var playbackCoordinator: PlaybackCoordinator
    private lateinit var recoveryCoordinator: RecoveryCoordinator
    private lateinit var runtimeStateStore: RuntimeStateStore
    private lateinit var coreRuntime: CoreRuntime

    private lateinit var loadingPanel: View
    private lateinit var loadingTitle: TextView
    private lateinit var loadingMessage: TextView
    private lateinit var loadingProgress: ProgressBar

    private lateinit var activationPanel: View
    private lateinit var activationCode: TextView
    private lateinit var activationStatus: TextView

    private lateinit var modePanel: View
    private lateinit var statusPanel: View
    private lateinit var statusTitle: TextView
    private lateinit var statusMessage: TextView

    private lateinit var servicePanel: View
    private lateinit var serviceSummary: TextView
    private lateinit var diagnosticsText: TextView
    private lateinit var serviceResultText: TextView
    private lateinit var resumePlayerButton: Button
    private lateinit var serviceActionGroup: LinearLayout
    private lateinit var homeSettingsButton: Button
    private lateinit var exitButton: Button

    /**
     * These hold the latest snapshots pushed by the coordinators. They start as default instances
     * so that rendering and RuntimeStateStore have values before the first callback arrives.
     */
    private var provisioningSnapshot = ProvisioningSnapshot()
    private var playbackSnapshot = PlaybackSnapshot()
    private var recoverySnapshot = RecoverySnapshot()
    /**
     * Mirrored into RuntimeStateStore as wireValue whenever it changes. It moves through
     * INITIALIZING, ACTIVE, PAUSED and DESTROYED across the lifecycle callbacks.
     */
    private var lifecycleState = PlayerLifecycleState.INITIALIZING
    private var currentMode = PlayerMode.UNSET
    /**
     * Counts the service-key presses inside the current gesture window. serviceGestureStartedAt is
     * the elapsedRealtime of the press that opened that window.
     */
    private var serviceGestureCount = 0
    private var serviceGestureStartedAt = 0L
    /**
     * This is an elapsedRealtime deadline. Until it passes, onStop does not relaunch the player in
     * Box mode. It is set only by openHomeSettings, so the system Home chooser can be used.
     */
    private var externalNavigationAllowedUntil = 0L
    /**
     * Set just before an intentional exit or a player reset, so onStop does not bring the player
     * back in Box mode.
     */
    private var suppressBoxRelaunch = false
    /**
     * True once a slide has actually played. It stays true through later LOADING or MEDIA_ERROR
     * states, so the loading and status overlays do not cover the screen between slides.
     */
    private var hasPresentedPlayback = false
    /**
     * These hold the last text sent to CORE for each error source. The same error repeated in
     * later snapshots is reported once, and it is reported again only after a different text has
     * been sent in between.
     */
    private var lastReportedPlaybackError = ""
    private var lastReportedAudioError = ""
    private var lastReportedHtmlError = ""
    private var lastReportedProvisioningError = ""

    /**
     * Refreshes the service-menu diagnostics once per second, but only while that panel is shown.
     * The panel check tolerates a run before bindViews has assigned servicePanel.
     */
    private val diagnosticsTicker = object : Runnable {
        override fun run() {
            if (::servicePanel.isInitialized && servicePanel.visibility == View.VISIBLE) {
                renderServiceDiagnostics()
            }
            // The runnable reschedules itself whether or not the panel is visible. The loop ends
            // only through removeCallbacks in onPause or onDestroy.
            window.decorView.postDelayed(this, 1_000L)
        }
    }

    /**
     * The order matters here. Views are bound before anything renders, RuntimeStateStore exists
     * before the monitors and coordinators that take it, and the playback coordinator is built
     * before provisioning and recovery, which call into it. Background work starts only after
     * every field is assigned.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen is fixed to landscape and kept awake for the whole life of the activity.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_player)
        bindViews()
        applyBrandWordmarks()

        modeStore = PlayerModeStore(this)
        kioskController = KioskController(this)
        // The stored mode is applied to the kiosk controller before any component starts, so
        // Box-mode window behaviour is in place from the first frame.
        currentMode = modeStore.read()
        kioskController.apply(this, currentMode)
        diagnostics = DeviceDiagnostics(this)
        runtimeStateStore = RuntimeStateStore()
        // This reports INITIALIZING before any component is running.
        runtimeStateStore.updateLifecycle(lifecycleState.wireValue)

        // The connectivity callback can fire before provisioningManager is assigned a few lines
        // later, so the refresh is skipped until then.
        networkMonitor = NetworkMonitor(this, runtimeStateStore) {
            if (::provisioningManager.isInitialized) provisioningManager.refreshNow()
        }

        // Two WebViews and two image views are handed to the surface as A/B layers next to the
        // canvas frame and the video view. Each playback snapshot is handled on the main thread.
        playbackCoordinator = PlaybackCoordinator(
            context = this,
            surface = PlaybackSurface(
                findViewById(R.id.canvasFrame),
                findViewById(R.id.videoView),
                listOf<WebView>(findViewById(R.id.htmlLayerA), findViewById(R.id.htmlLayerB)),
                findViewById(R.id.imageLayerA),
                findViewById(R.id.imageLayerB),
            ),
            onSnapshot = { playback ->
                runOnUiThread {
                    playbackSnapshot = playback
                    // A slide counts as presented once it is PLAYING with an index of 0 or more.
                    // The mark is cleared only by a STOPPED state with a blank manifest version,
                    // which means no content at all.
                    if (playback.state == PlaybackState.PLAYING && playback.slideIndex >= 0) {
                        hasPresentedPlayback = true
                    } else if (
                        playback.state == PlaybackState.STOPPED &&
                        playback.manifestVersion.isBlank()
                    ) {
                        hasPresentedPlayback = false
                    }
                    runtimeStateStore.updatePlayback(playback)
                    // The recovery coordinator is created after this callback is registered, so
                    // early snapshots skip it and are only stored and rendered.
                    if (::recoveryCoordinator.isInitialized) recoveryCoordinator.onPlaybackSnapshot(playback)
                    reportPlaybackErrors(playback)
                    renderProductUi()
                    renderServiceDiagnostics()
                }
            },
        )

        // Each provisioning snapshot is stored, mirrored to RuntimeStateStore, checked for
        // reportable sync errors, turned into a playback command and then rendered, in that order.
        provisioningManager = ProvisioningManager(
            context = this,
            onSnapshot = { snapshot ->
                runOnUiThread {
                    provisioningSnapshot = snapshot
                    runtimeStateStore.updateProvisioning(snapshot)
                    reportProvisioningErrors(snapshot)
                    // This runs before rendering, so that the overlay decision in renderProductUi
                    // sees the playback state that follows from this snapshot.
                    routeProvisioningToPlayback(snapshot)
                    renderProductUi()
                    renderServiceDiagnostics()
                }
            },
        )
        statusReporter = StatusReporter(this, runtimeStateStore)
        // CORE reads reporter state lazily through the lambda, so it always gets the current
        // statusReporter snapshot instead of one captured at construction.
        coreRuntime = CoreRuntime(
            context = this,
            runtimeState = runtimeStateStore,
            reporterSnapshot = { statusReporter.currentSnapshot() },
            onDeviceAuthFailure = { code, message ->
                runOnUiThread {
                    // When CORE rejects the device credential, playback stops first. Provisioning
                    // then receives the code and message to handle the release.
                    playbackCoordinator.stop("Device released by CORE.")
                    provisioningManager.handleRuntimeDeviceRelease(code, message)
                }
            },
        )
        // Recovery reads playback state from RuntimeStateStore rather than the local field. It
        // restarts through PlaybackRecoveryAction, switches manifests with playNow true, and
        // triggers a provisioning refresh. restartActivity shows at most 120 characters of the
        // reason and recreates only while the activity is not finishing or destroyed.
        recoveryCoordinator = RecoveryCoordinator(
            context = this,
            playbackSnapshot = { runtimeStateStore.current().playback },
            restartPlayback = PlaybackRecoveryAction(playbackCoordinator),
            switchManifest = { version -> playbackCoordinator.onManifestAvailable(version, true) },
            refreshContent = { provisioningManager.refreshNow() },
            restartActivity = { reason ->
                serviceResultText.text = "RECOVERY\nRecreating player after WebView renderer loss: ${reason.take(120)}"
                if (!isFinishing && !isDestroyed) recreate()
            },
            onRecoveryEvent = { action, reason ->
                if (::coreRuntime.isInitialized) {
                    // Recovery events go to CORE as recoverable errors. The message passes through
                    // safeErrorText and the context carries the action and the current manifest
                    // version.
                    coreRuntime.reportError(
                        RuntimeErrorEvent(
                            code = when (action) {
                                // STORAGE_CLEANUP maps to storage_full and MANIFEST_ROLLBACK maps
                                // to asset_checksum_failed. Every other action is reported as
                                // player_internal_error.
                                RecoveryAction.STORAGE_CLEANUP -> "storage_full"
                                RecoveryAction.MANIFEST_ROLLBACK -> "asset_checksum_failed"
                                else -> "player_internal_error"
                            },
                            recoverable = true,
                            message = safeErrorText("Recovery ${action.wireValue}: $reason"),
                            occurredAt = IsoTime.now(),
                            context = mapOf(
                                "component" to "recovery",
                                "action" to action.wireValue,
                                "manifest_version" to runtimeStateStore.current().playback.manifestVersion,
                                "app_version" to AppConfig.appVersion,
                            ),
                        ),
                    )
                }
            },
            onSnapshot = { snapshot ->
                runOnUiThread {
                    recoverySnapshot = snapshot
                    runtimeStateStore.updateRecovery(snapshot)
                    renderServiceDiagnostics()
                }
            },
        )
        // RuntimeStateStore is seeded with the default snapshots before anything starts, so the
        // first status reports carry complete state.
        runtimeStateStore.updateProvisioning(provisioningSnapshot)
        runtimeStateStore.updatePlayback(playbackSnapshot)
        runtimeStateStore.updateRecovery(recoverySnapshot)
        // Recovery, network monitoring, the status reporter and CORE start only after all their
        // collaborators exist. Provisioning is started later, in onResume.
        recoveryCoordinator.start()
        networkMonitor.start()
        statusReporter.start()
        coreRuntime.start()

        // Buttons are wired only after the coordinators they call exist.
        bindActions()
        installModernBackHandler()
        enterImmersiveMode()
        renderProductUi()
        renderServiceDiagnostics()
    }

    /**
     * This looks up every panel and control used by the rendering methods. It must run before any
     * method that reads these lateinit views.
     */
    private fun bindViews() {
        loadingPanel = findViewById(R.id.loadingPanel)
        loadingTitle = findViewById(R.id.loadingTitle)
        loadingMessage = findViewById(R.id.loadingMessage)
        loadingProgress = findViewById(R.id.loadingProgress)

        activationPanel = findViewById(R.id.activationPanel)
        activationCode = findViewById(R.id.activationCode)
        activationStatus = findViewById(R.id.activationStatus)

        modePanel = findViewById(R.id.modePanel)
        statusPanel = findViewById(R.id.statusPanel)
        statusTitle = findViewById(R.id.statusTitle)
        statusMessage = findViewById(R.id.statusMessage)

        servicePanel = findViewById(R.id.servicePanel)
        serviceSummary = findViewById(R.id.serviceSummary)
        diagnosticsText = findViewById(R.id.diagnosticsText)
        serviceResultText = findViewById(R.id.serviceResultText)
        resumePlayerButton = findViewById(R.id.resumePlayerButton)
        serviceActionGroup = findViewById(R.id.serviceActionGroup)
        homeSettingsButton = findViewById(R.id.homeSettingsButton)
        exitButton = findViewById(R.id.exitButton)
    }

    /**
     * The safe call skips any brand id that the current layout does not contain.
     */
    private fun applyBrandWordmarks() {
        listOf(
            R.id.loadingBrand,
            R.id.activationBrand,
            R.id.modeBrand,
            R.id.statusBrand,
            R.id.serviceBrand,
        ).forEach { id -> findViewById<TextView?>(id)?.applyBrandWordmark() }
    }

    /**
     * "WelcomeTV" has 9 characters. Range 0..7 colours "Welcome" with the text colour, and range
     * 7..9 colours "TV" with the accent colour. Both spans are exclusive at their ends, so text
     * typed next to them does not inherit the colour.
     */
    private fun TextView.applyBrandWordmark() {
        val text = SpannableStringBuilder("WelcomeTV")
        text.setSpan(
            ForegroundColorSpan(getColor(R.color.wtv_text)),
            0,
            7,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        text.setSpan(
            ForegroundColorSpan(getColor(R.color.wtv_accent)),
            7,
            9,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        this.text = text
    }

    /**
     * The Smart TV and Box buttons appear both on the mode panel and in the service menu. Only the
     * Box buttons ask for the Home-app prompt.
     */
    private fun bindActions() {
        findViewById<Button>(R.id.smartTvModeButton).setOnClickListener {
            selectMode(PlayerMode.SMART_TV, promptForHome = false)
        }
        findViewById<Button>(R.id.boxModeButton).setOnClickListener {
            selectMode(PlayerMode.WTV_BOX, promptForHome = true)
        }
        findViewById<Button>(R.id.serviceSmartModeButton).setOnClickListener {
            selectMode(PlayerMode.SMART_TV, promptForHome = false)
        }
        findViewById<Button>(R.id.serviceBoxModeButton).setOnClickListener {
            selectMode(PlayerMode.WTV_BOX, promptForHome = true)
        }
        resumePlayerButton.setOnClickListener {
            hideServiceMenu()
            renderProductUi()
        }
        findViewById<Button>(R.id.nextSlideButton).setOnClickListener {
            playbackCoordinator.nextSlide()
        }
        findViewById<Button>(R.id.restartPlaybackButton).setOnClickListener {
            playbackCoordinator.restart()
        }
        // The health check is given live snapshots from each coordinator, except provisioning,
        // which uses the last snapshot stored on the main thread.
        findViewById<Button>(R.id.runHealthCheckButton).setOnClickListener {
            serviceResultText.text = diagnostics.runHealthCheck(
                provisioningSnapshot = provisioningSnapshot,
                playbackSnapshot = playbackCoordinator.currentSnapshot(),
                recoverySnapshot = recoveryCoordinator.currentSnapshot(),
                coreRuntimeSnapshot = coreRuntime.currentSnapshot(),
                reporterSnapshot = statusReporter.currentSnapshot(),
                mode = currentMode,
                kioskSnapshot = kioskController.snapshot(currentMode),
            )
        }
        findViewById<Button>(R.id.refreshButton).setOnClickListener {
            provisioningManager.refreshNow()
            serviceResultText.text = "CORE\nRefresh requested."
        }
        // One press triggers a reporter send, a CORE status send and a forced capabilities
        // publish, all tagged "service-menu".
        findViewById<Button>(R.id.sendReportsButton).setOnClickListener {
            statusReporter.reportNow(reason = "service-menu")
            coreRuntime.sendStatusNow(reason = "service-menu")
            coreRuntime.publishCapabilitiesNow("service-menu", true)
            serviceResultText.text = "REPORTING\nCORE status/capabilities and WTV Reporter requested."
        }
        findViewById<Button>(R.id.recoverNowButton).setOnClickListener {
            recoveryCoordinator.requestManualRecovery()
            serviceResultText.text = "RECOVERY\nSoft playback recovery requested."
        }
        findViewById<Button>(R.id.auditCacheButton).setOnClickListener {
            recoveryCoordinator.requestManualAudit()
            serviceResultText.text = "RECOVERY\nFull cache integrity audit requested in background."
        }
        homeSettingsButton.setOnClickListener { openHomeSettings() }
        findViewById<Button>(R.id.clearContentCacheButton).setOnClickListener {
            showClearContentCacheDialog()
        }
        findViewById<Button>(R.id.resetPlayerButton).setOnClickListener {
            showResetDialog()
        }
        exitButton.setOnClickListener { showExitDialog() }
        // Build flags decide whether the destructive service actions and the Box-mode buttons are
        // shown at all.
        serviceActionGroup.isVisible = AppConfig.serviceActionsEnabled
        findViewById<Button>(R.id.boxModeButton).isVisible = AppConfig.boxModeAvailable
        findViewById<Button>(R.id.serviceBoxModeButton).isVisible = AppConfig.boxModeAvailable
    }

    /**
     * Foreground re-entry marks the lifecycle ACTIVE, re-applies the stored mode and immersive
     * mode, and resumes playback, recovery and provisioning. It then sends status to both
     * reporters.
     */
    override fun onResume() {
        super.onResume()
        lifecycleState = PlayerLifecycleState.ACTIVE
        runtimeStateStore.updateLifecycle(lifecycleState.wireValue)
        // The mode is read again because it may have changed while the activity was in the
        // background.
        currentMode = modeStore.read()
        kioskController.apply(this, currentMode)
        enterImmersiveMode()
        playbackCoordinator.resume()
        recoveryCoordinator.onForeground()
        provisioningManager.start()
        statusReporter.reportNow(reason = "foreground")
        coreRuntime.sendStatusNow(reason = "foreground")
        // Removing the ticker before posting it leaves a single one-second loop, even when
        // onResume runs again without an onPause in between.
        window.decorView.removeCallbacks(diagnosticsTicker)
        window.decorView.post(diagnosticsTicker)
        renderProductUi()
        renderServiceDiagnostics()
    }

    /**
     * The ticker stops first. Recovery goes to the background before playback and provisioning
     * pause, and the PAUSED state is stored before the background reports are sent.
     */
    override fun onPause() {
        lifecycleState = PlayerLifecycleState.PAUSED
        window.decorView.removeCallbacks(diagnosticsTicker)
        recoveryCoordinator.onBackground()
        playbackCoordinator.pause()
        provisioningManager.pause()
        runtimeStateStore.updateLifecycle(lifecycleState.wireValue)
        statusReporter.reportNow(reason = "background")
        coreRuntime.sendStatusNow(reason = "background")
        // super.onPause is called last, after the components have paused and the reports are
        // queued.
        super.onPause()
    }

    /**
     * In Box mode, leaving the screen schedules the player to come back to the front. This is
     * skipped for an intended exit or reset, while finishing, during a configuration change, and
     * inside the Home-settings grace period.
     */
    override fun onStop() {
        super.onStop()
        if (
            currentMode == PlayerMode.WTV_BOX &&
            !suppressBoxRelaunch &&
            !isFinishing &&
            !isChangingConfigurations &&
            SystemClock.elapsedRealtime() > externalNavigationAllowedUntil
        ) {
            // The relaunch runs on the main looper after KIOSK_RELAUNCH_DELAY_MS rather than
            // immediately.
            Handler(Looper.getMainLooper()).postDelayed({
                // The stored mode is checked again when the delay ends, so switching to Smart TV
                // in the meantime cancels the relaunch.
                if (!isFinishing && modeStore.read() == PlayerMode.WTV_BOX) {
                    kioskController.launchPlayer(this)
                }
            }, AppConfig.KIOSK_RELAUNCH_DELAY_MS)
        }
    }

    /**
     * Each shutdown is guarded by isInitialized, so a field that was never assigned is skipped
     * instead of throwing UninitializedPropertyAccessException. Provisioning and recovery stop
     * before playback is released, and CORE gets a reason string.
     */
    override fun onDestroy() {
        lifecycleState = PlayerLifecycleState.DESTROYED
        if (::runtimeStateStore.isInitialized) runtimeStateStore.updateLifecycle(lifecycleState.wireValue)
        window.decorView.removeCallbacks(diagnosticsTicker)
        if (::provisioningManager.isInitialized) provisioningManager.destroy()
        if (::recoveryCoordinator.isInitialized) recoveryCoordinator.shutdown()
        if (::playbackCoordinator.isInitialized) playbackCoordinator.release()
        if (::coreRuntime.isInitialized) coreRuntime.shutdown("activity-destroyed")
        if (::statusReporter.isInitialized) statusReporter.shutdown()
        if (::networkMonitor.isInitialized) networkMonitor.stop()
        super.onDestroy()
    }

    /**
     * The memory trim level is passed on to playback and recovery once they exist.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        if (::playbackCoordinator.isInitialized) playbackCoordinator.trimMemory(level)
        if (::recoveryCoordinator.isInitialized) recoveryCoordinator.onTrimMemory(level)
    }

    /**
     * A low-memory callback is treated as the most severe trim level, TRIM_MEMORY_COMPLETE.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        if (::playbackCoordinator.isInitialized) playbackCoordinator.trimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
        if (::recoveryCoordinator.isInitialized) recoveryCoordinator.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
    }

    /**
     * The system bars are hidden again each time the window regains focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) enterImmersiveMode()
    }

    /**
     * This path is used before API 33. On newer versions the callback registered in
     * installModernBackHandler calls the same handleBack.
     */
    @Deprecated("Handled for Android versions before API 33")
    override fun onBackPressed() {
        handleBack()
    }

    /**
     * Service keys are checked first. BACK is consumed here in every mode, so it never falls
     * through to the default finish behaviour.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // registerServiceGesture consumes every counted service key, including the presses before
        // the threshold is reached.
        if (registerServiceGesture(keyCode)) return true
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The checks run in priority order and the first match wins. No credential while connecting or
     * waiting for assignment stops playback. A disabled player gets an empty manifest with playNow
     * false. An active manifest version is played. A ready state with no slideshow gets an empty
     * manifest with playNow true.
     */
    private fun routeProvisioningToPlayback(snapshot: ProvisioningSnapshot) {
        if (!snapshot.credentialStored && snapshot.state in setOf(
                ProvisioningState.CONNECTING,
                ProvisioningState.WAITING_FOR_ASSIGNMENT,
            )
        ) {
            // This branch needs both conditions: no stored credential, and a CONNECTING or
            // WAITING_FOR_ASSIGNMENT state.
            playbackCoordinator.stop("Player is not assigned to a permanent CORE Device credential.")
            return
        }
        // This compares against false explicitly, so a null playerEnabled does not count as
        // disabled.
        if (snapshot.playerEnabled == false) {
            playbackCoordinator.onManifestAvailable("", false)
            return
        }
        // An active manifest version wins over the ready-but-unassigned case below.
        if (snapshot.activeManifestVersion.isNotBlank()) {
            playbackCoordinator.onManifestAvailable(snapshot.activeManifestVersion, true)
            return
        }
        // If none of the branches match, for example while content is still syncing, the playback
        // coordinator is not called at all.
        if (snapshot.state in setOf(
                ProvisioningState.READY,
                ProvisioningState.READY_OFFLINE,
            ) && snapshot.slideshowId == null
        ) {
            playbackCoordinator.onManifestAvailable("", true)
        }
    }

    /**
     * This picks the single overlay for the current state. Checks run top-down and the first match
     * returns. Nothing is drawn while the service menu is open, so the menu is never covered.
     */
    private fun renderProductUi() {
        if (!::servicePanel.isInitialized || servicePanel.visibility == View.VISIBLE) return
        // The playback snapshot and mode are re-read here, so button handlers that call this
        // method directly see current values.
        playbackSnapshot = playbackCoordinator.currentSnapshot()
        currentMode = modeStore.read()
        updateLoadingProgress()

        // An activation code without a stored credential means the screen still needs pairing.
        // This takes precedence over every other panel.
        if (!provisioningSnapshot.credentialStored && provisioningSnapshot.activationCode.isNotBlank()) {
            activationCode.text = provisioningSnapshot.activationCode
            activationStatus.text = when (provisioningSnapshot.state) {
                ProvisioningState.ACTIVATED -> "Activation received. Finishing setup…"
                ProvisioningState.WAITING_FOR_NETWORK -> "Waiting for an internet connection…"
                ProvisioningState.ERROR -> "Unable to reach WelcomeTV. Retrying automatically…"
                else -> "Waiting for activation…"
            }
            showOnly(activationPanel)
            return
        }

        // No credential and no code yet means the player is still starting, so only the loading
        // panel is shown.
        if (!provisioningSnapshot.credentialStored) {
            loadingTitle.text = "Starting WelcomeTV"
            loadingMessage.text = when (provisioningSnapshot.state) {
                ProvisioningState.WAITING_FOR_NETWORK -> "Waiting for an internet connection…"
                ProvisioningState.ERROR -> "Connecting to WelcomeTV…"
                else -> "Preparing this screen…"
            }
            showOnly(loadingPanel)
            return
        }

        // A paired device with no mode chosen shows the mode picker and focuses the Smart TV
        // button for remote navigation.
        if (currentMode == PlayerMode.UNSET) {
            showOnly(modePanel)
            findViewById<Button>(R.id.smartTvModeButton).requestFocus()
            return
        }

        // A disabled player shows the entitlement text even if playback is still in progress.
        if (provisioningSnapshot.playerEnabled == false) {
            statusTitle.text = "This player is inactive"
            statusMessage.text = entitlementMessage()
            showOnly(statusPanel)
            return
        }

        // Active or paused playback hides all overlays so the content shows.
        if (playbackSnapshot.state in setOf(PlaybackState.PLAYING, PlaybackState.PAUSED)) {
            hideProductOverlays()
            return
        }

        // This is the case that uses hasPresentedPlayback. Once content has been shown, LOADING
        // and MEDIA_ERROR keep the screen clear instead of returning to a loading or status panel.
        if (
            hasPresentedPlayback &&
            playbackSnapshot.state in setOf(
                PlaybackState.LOADING,
                PlaybackState.MEDIA_ERROR,
            )
        ) {
            hideProductOverlays()
            return
        }

        // ERROR reaches this check only when the earlier branches did not match.
        if (playbackSnapshot.state == PlaybackState.ERROR) {
            statusTitle.text = "WelcomeTV is recovering"
            statusMessage.text = "Playback encountered a problem. The player is recovering automatically and will continue when a valid local slide is ready."
            showOnly(statusPanel)
            return
        }

        // Being ready with a null slideshowId means the screen is paired but has nothing assigned.
        if (
            provisioningSnapshot.state in setOf(ProvisioningState.READY, ProvisioningState.READY_OFFLINE) &&
            provisioningSnapshot.slideshowId == null
        ) {
            statusTitle.text = "This screen is ready"
            statusMessage.text = "No slideshow is assigned yet. Choose this player in the WelcomeTV dashboard and assign a slideshow."
            showOnly(statusPanel)
            return
        }

        // The waiting-for-connection status appears only when there is no active manifest. With
        // cached content, the loading panel is shown instead.
        if (
            provisioningSnapshot.state == ProvisioningState.WAITING_FOR_NETWORK &&
            provisioningSnapshot.activeManifestVersion.isBlank()
        ) {
            statusTitle.text = "Waiting for connection"
            statusMessage.text = "This screen has no local content yet. Connect it to the internet once so WelcomeTV can finish setup and cache its slideshow."
            showOnly(statusPanel)
            return
        }

        // This is the fallback for every other state: a loading panel whose title and message
        // follow the provisioning state.
        loadingTitle.text = when (provisioningSnapshot.state) {
            ProvisioningState.SYNCING_CONTENT -> "Updating content"
            ProvisioningState.LOADING_CONFIG -> "Loading player"
            else -> "Starting WelcomeTV"
        }
        loadingMessage.text = publicStatusMessage()
        showOnly(loadingPanel)
    }

    /**
     * The bar is determinate only while syncing with a known asset count. Example: 3 cached plus 4
     * downloaded of 10 required gives 7/10, and a sum of 12 is clamped to 10.
     */
    private fun updateLoadingProgress() {
        if (!::loadingProgress.isInitialized) return
        val hasDeterminateProgress = provisioningSnapshot.state == ProvisioningState.SYNCING_CONTENT &&
            provisioningSnapshot.assetsRequired > 0
        loadingProgress.isIndeterminate = !hasDeterminateProgress
        if (hasDeterminateProgress) {
            val completed = (provisioningSnapshot.assetsCached + provisioningSnapshot.assetsDownloaded)
                .coerceIn(0, provisioningSnapshot.assetsRequired)
            loadingProgress.max = provisioningSnapshot.assetsRequired
            loadingProgress.progress = completed
        }
    }

    /**
     * This produces the message for the fallback loading panel. While syncing with a known count,
     * for example 3 cached, 4 downloaded and 10 required, it shows "Preparing 7/10 content
     * files…".
     */
    private fun publicStatusMessage(): String = when (provisioningSnapshot.state) {
        ProvisioningState.WAITING_FOR_NETWORK -> "Waiting for an internet connection…"
        ProvisioningState.ERROR -> "WelcomeTV is reconnecting automatically…"
        ProvisioningState.SYNCING_CONTENT -> {
            if (provisioningSnapshot.assetsRequired > 0) {
                "Preparing ${provisioningSnapshot.assetsCached + provisioningSnapshot.assetsDownloaded}/${provisioningSnapshot.assetsRequired} content files…"
            } else {
                "Preparing your slideshow…"
            }
        }
        ProvisioningState.READY_OFFLINE -> "Restoring local offline content…"
        else -> "Preparing this screen…"
    }

    /**
     * The status is lowercased before matching, so "PAYMENT_REQUIRED" and "payment_required" give
     * the same text. Unknown or blank statuses get the generic disabled message.
     */
    private fun entitlementMessage(): String {
        return when (provisioningSnapshot.entitlementStatus.lowercase()) {
            "lifecycle_inactive" -> "This player is currently inactive. Reactivate it from your WelcomeTV dashboard to resume playback."
            "payment_required" -> "Playback is paused because this player needs an active subscription. Manage the player in your WelcomeTV dashboard."
            "account_suspended" -> "This WelcomeTV account is currently suspended."
            "unassigned" -> "This player is not assigned to an active slot."
            else -> "Playback is currently disabled by WelcomeTV. Your cached content remains safely stored on this device."
        }
    }

    /**
     * This shows the given panel and hides the other three product panels. The service panel is
     * not in the list and keeps its visibility.
     */
    private fun showOnly(panel: View) {
        listOf(loadingPanel, activationPanel, modePanel, statusPanel).forEach { candidate ->
            candidate.isVisible = candidate == panel
        }
    }

    /**
     * This hides all four product panels and leaves the service panel as it is.
     */
    private fun hideProductOverlays() {
        loadingPanel.isVisible = false
        activationPanel.isVisible = false
        modePanel.isVisible = false
        statusPanel.isVisible = false
    }

    /**
     * It returns quietly until every object it reads has been assigned. It can be called from
     * callbacks that fire while onCreate is still building them.
     */
    private fun renderServiceDiagnostics() {
        if (
            !::diagnosticsText.isInitialized ||
            !::kioskController.isInitialized ||
            !::recoveryCoordinator.isInitialized ||
            !::coreRuntime.isInitialized ||
            !::statusReporter.isInitialized
        ) return
        playbackSnapshot = playbackCoordinator.currentSnapshot()
        currentMode = modeStore.read()
        val kiosk = kioskController.snapshot(currentMode)
        serviceSummary.text = buildString {
            append("Mode: ")
            append(
                when (currentMode) {
                    PlayerMode.WTV_BOX -> "WTV Box"
                    PlayerMode.SMART_TV -> "Smart TV"
                    else -> "Not selected"
                },
            )
            append('\n')
            append("Player: ")
            // Shows the player code, or the activation code if there is no player code, or "not
            // activated" when both are blank.
            append(provisioningSnapshot.playerCode.ifBlank { provisioningSnapshot.activationCode.ifBlank { "not activated" } })
            append('\n')
            append("Build: ")
            append(AppConfig.appVersion)
            append(" • ")
            append(AppConfig.buildChannel)
            if (currentMode == PlayerMode.WTV_BOX) {
                append('\n')
                append("Kiosk: ")
                append(
                    when {
                        kiosk.defaultHome -> "Dedicated Home"
                        kiosk.deviceOwner && kiosk.lockTaskActive -> "Managed lock task"
                        else -> "Best effort"
                    },
                )
            }
        }
        diagnosticsText.text = diagnostics.snapshot(
            lifecycleState = lifecycleState.wireValue.uppercase(),
            provisioningSnapshot = provisioningSnapshot,
            playbackSnapshot = playbackSnapshot,
            recoverySnapshot = recoveryCoordinator.currentSnapshot(),
            coreRuntimeSnapshot = coreRuntime.currentSnapshot(),
            reporterSnapshot = statusReporter.currentSnapshot(),
            mode = currentMode,
            kioskSnapshot = kiosk,
        )
        // Home settings appear only in Box mode. Exit stays visible there but is disabled and
        // drawn at 45% opacity.
        homeSettingsButton.isVisible = currentMode == PlayerMode.WTV_BOX
        exitButton.isEnabled = currentMode != PlayerMode.WTV_BOX
        exitButton.alpha = if (exitButton.isEnabled) 1f else 0.45f
    }

    /**
     * Playback, audio and HTML errors are checked separately, each against its own last-reported
     * text. One snapshot can therefore send up to three events.
     */
    private fun reportPlaybackErrors(playback: PlaybackSnapshot) {
        if (!::coreRuntime.isInitialized) return
        val playbackError = safeErrorText(playback.lastError)
        // A blank error or one equal to the last reported text is skipped. The redacted text is
        // what gets compared and stored.
        if (playbackError.isNotBlank() && playbackError != lastReportedPlaybackError) {
            lastReportedPlaybackError = playbackError
            // The code depends on the slide type: video gives video_playback_failed and html gives
            // player_internal_error. Other types give unsupported_media when the text mentions
            // "unsupported" or "codec". The event is recoverable unless the playback state is
            // ERROR.
            coreRuntime.reportError(
                RuntimeErrorEvent(
                    code = when (playback.currentType.lowercase()) {
                        "video" -> "video_playback_failed"
                        "html" -> "player_internal_error"
                        else -> if (playbackError.contains("unsupported", ignoreCase = true) ||
                            playbackError.contains("codec", ignoreCase = true)
                        ) "unsupported_media" else "player_internal_error"
                    },
                    recoverable = playback.state != PlaybackState.ERROR,
                    message = playbackError,
                    occurredAt = IsoTime.now(),
                    context = runtimeErrorContext(playback, playback.currentType.ifBlank { "playback" }),
                ),
            )
        }
        // Audio errors are always reported as recoverable audio_playback_failed events.
        val audioError = safeErrorText(playback.audio.lastError)
        if (audioError.isNotBlank() && audioError != lastReportedAudioError) {
            lastReportedAudioError = audioError
            coreRuntime.reportError(
                RuntimeErrorEvent(
                    code = "audio_playback_failed",
                    recoverable = true,
                    message = audioError,
                    occurredAt = IsoTime.now(),
                    context = runtimeErrorContext(playback, "audio"),
                ),
            )
        }
        // HTML-layer errors are reported as recoverable player_internal_error events.
        val htmlError = safeErrorText(playback.html.lastError)
        if (htmlError.isNotBlank() && htmlError != lastReportedHtmlError) {
            lastReportedHtmlError = htmlError
            coreRuntime.reportError(
                RuntimeErrorEvent(
                    code = "player_internal_error",
                    recoverable = true,
                    message = htmlError,
                    occurredAt = IsoTime.now(),
                    context = runtimeErrorContext(playback, "html"),
                ),
            )
        }
    }

    /**
     * Sync errors are reported only after a credential is stored. Before pairing, nothing goes to
     * CORE.
     */
    private fun reportProvisioningErrors(snapshot: ProvisioningSnapshot) {
        if (!::coreRuntime.isInitialized || !snapshot.credentialStored) return
        val errorCode = snapshot.lastErrorCode.lowercase()
        // Network, manifest-readiness, assignment and entitlement codes are skipped, along with
        // any code containing auth, device_revoked or device_unbound. A blank code passes this
        // filter.
        if (errorCode in setOf(
                "network",
                "wtv_v2_manifest_not_ready",
                "manifest_not_ready",
                "manifest_unassigned",
                "manifest_not_entitled",
            ) || errorCode.contains("auth") || errorCode.contains("device_revoked") || errorCode.contains("device_unbound")
        ) return
        // A manifest error is preferred over the general last error message. If both are blank,
        // there is nothing to report.
        val message = safeErrorText(snapshot.manifestError.ifBlank { snapshot.lastErrorMessage })
        if (message.isBlank()) return

        // Code and message together form the dedup key. For example, "sync|Download timed out"
        // repeated across snapshots is sent once.
        val stableCode = errorCode + "|" + message
        if (stableCode == lastReportedProvisioningError) return
        lastReportedProvisioningError = stableCode

        // The first match wins, so order matters. "Download failed: SHA-256 mismatch" becomes
        // asset_checksum_failed even though it also contains "download". The manifest code check
        // runs only when no message keyword matched.
        val runtimeCode = when {
            message.contains("SHA-256", ignoreCase = true) ||
                message.contains("size verification", ignoreCase = true) ||
                message.contains("checksum", ignoreCase = true) -> "asset_checksum_failed"
            message.contains("download", ignoreCase = true) -> "asset_download_failed"
            message.contains("disappeared", ignoreCase = true) ||
                message.contains("missing", ignoreCase = true) ||
                message.contains("does not exist", ignoreCase = true) -> "asset_missing"
            message.contains("storage", ignoreCase = true) ||
                message.contains("quota", ignoreCase = true) ||
                message.contains("space", ignoreCase = true) -> "storage_full"
            errorCode.contains("manifest") -> "manifest_fetch_failed"
            else -> "player_internal_error"
        }

        // The event is recoverable unless provisioning is in ERROR. The context carries both the
        // target and the active manifest versions plus the file currently syncing.
        coreRuntime.reportError(
            RuntimeErrorEvent(
                code = runtimeCode,
                recoverable = snapshot.state != ProvisioningState.ERROR,
                message = message,
                occurredAt = IsoTime.now(),
                context = mapOf(
                    "component" to "sync",
                    "manifest_version" to snapshot.manifestVersion,
                    "active_manifest_version" to snapshot.activeManifestVersion,
                    "asset" to snapshot.syncCurrentFilename,
                    "app_version" to AppConfig.appVersion,
                ),
            ),
        )
    }

    /**
     * Zero or negative slide ids become null. The 0-based slide index is shown 1-based, for
     * example index 0 becomes slide_number 1 and -1 becomes null.
     */
    private fun runtimeErrorContext(playback: PlaybackSnapshot, component: String): Map<String, Any?> {
        return mapOf(
            "component" to component,
            "manifest_version" to playback.manifestVersion,
            "slide_id" to playback.currentSlideId.takeIf { it > 0L },
            "slide_number" to playback.slideIndex.takeIf { it >= 0 }?.plus(1),
            "asset" to playback.currentFilename,
            "app_version" to AppConfig.appVersion,
        )
    }

    // Masks credentials and bearer tokens before error text leaves the device.
    private fun safeErrorText(value: String): String = value
        .replace(Regex("wtv_dv_[A-Za-z0-9_-]+"), "[redacted-device-credential]")
        .replace(Regex("wtv_act_[A-Za-z0-9_-]+"), "[redacted-activation-token]")
        .replace(Regex("Bearer\\s+[A-Za-z0-9._~-]+", RegexOption.IGNORE_CASE), "Bearer [redacted]")
        .take(500)

    /**
     * Box mode is ignored when the build does not offer it. The mode is saved through the kiosk
     * controller, and the product UI is redrawn only if the service menu is closed.
     */
    private fun selectMode(mode: PlayerMode, promptForHome: Boolean) {
        if (mode == PlayerMode.WTV_BOX && !AppConfig.boxModeAvailable) return
        currentMode = mode
        kioskController.setMode(this, mode)
        serviceResultText.text = "MODE\n${if (mode == PlayerMode.WTV_BOX) "WTV Box" else "Smart TV"} mode enabled."
        renderServiceDiagnostics()
        // When the menu is open, renderProductUi would return early anyway. The visible check only
        // avoids that call.
        if (servicePanel.visibility != View.VISIBLE) renderProductUi()
        if (mode == PlayerMode.WTV_BOX && promptForHome) {
            AlertDialog.Builder(this)
                .setTitle("WTV Box mode enabled")
                .setMessage("WelcomeTV will start with this box and remain fullscreen. For the strongest kiosk behavior, set WelcomeTV as the Android Home app. Open Home settings now?")
                .setNegativeButton("Later") { _, _ -> enterImmersiveMode() }
                .setPositiveButton("Open Home settings") { _, _ -> openHomeSettings() }
                .setOnDismissListener { enterImmersiveMode() }
                .show()
        }
    }

    /**
     * This does nothing outside Box mode. Before leaving for system settings it opens the relaunch
     * grace period, so onStop will not pull the player back while the user picks a Home app.
     */
    private fun openHomeSettings() {
        if (currentMode != PlayerMode.WTV_BOX) return
        // The deadline uses elapsedRealtime, the same clock that onStop compares against.
        externalNavigationAllowedUntil = SystemClock.elapsedRealtime() + AppConfig.KIOSK_EXTERNAL_NAVIGATION_GRACE_MS
        if (!kioskController.requestHomeSelection(this)) {
            serviceResultText.text = "KIOSK\nAndroid Home settings are not exposed by this device. Boot launch and fullscreen Box mode remain active."
        }
    }

    // Opens the service menu after enough service-key presses within the gesture window.
    private fun registerServiceGesture(keyCode: Int): Boolean {
        // While the menu is open, keys are not counted and pass to normal handling, so the menu's
        // buttons stay navigable.
        if (!AppConfig.serviceMenuEnabled || servicePanel.isVisible) return false
        // Menu, Info and Guide always count. D-pad Up counts only when no product panel is
        // showing, because the panels use Up for focus movement.
        val serviceKey = keyCode == KeyEvent.KEYCODE_MENU ||
            keyCode == KeyEvent.KEYCODE_INFO ||
            keyCode == KeyEvent.KEYCODE_GUIDE ||
            (keyCode == KeyEvent.KEYCODE_DPAD_UP && productOverlaysHidden())
        if (!serviceKey) return false
        val now = SystemClock.elapsedRealtime()
        // With the 4 000 ms window, presses at 0, 1 000, 2 000, 3 000 and 3 900 ms open the menu
        // on the fifth press. A press at 4 500 ms after a start at 0 restarts the window, so it
        // becomes the first press of a new window.
        if (now - serviceGestureStartedAt > SERVICE_GESTURE_WINDOW_MS) {
            serviceGestureCount = 0
            serviceGestureStartedAt = now
        }
        // After the menu opens, the count is 0 but the start time is stale. This line restarts the
        // window on the next first press even within 4 000 ms of the old start.
        if (serviceGestureCount == 0) serviceGestureStartedAt = now
        serviceGestureCount += 1
        // The count resets when the menu opens, so the next gesture starts from zero.
        if (serviceGestureCount >= SERVICE_GESTURE_PRESS_COUNT) {
            serviceGestureCount = 0
            showServiceMenu()
        }
        return true
    }

    /**
     * This is true when none of the four product panels is visible, which means content is filling
     * the screen.
     */
    private fun productOverlaysHidden(): Boolean =
        listOf(loadingPanel, activationPanel, modePanel, statusPanel).all { !it.isVisible }

    /**
     * Focus moves to Resume so the remote lands on a harmless button. Diagnostics are filled in
     * immediately instead of waiting for the next ticker run.
     */
    private fun showServiceMenu() {
        servicePanel.isVisible = true
        resumePlayerButton.requestFocus()
        renderServiceDiagnostics()
    }

    /**
     * The last action's result text is cleared so a reopened menu starts blank. The system bars
     * are hidden again.
     */
    private fun hideServiceMenu() {
        servicePanel.isVisible = false
        serviceResultText.text = ""
        enterImmersiveMode()
    }

    /**
     * Back closes the service menu first. In Box mode it only re-hides the system bars, and only
     * in Smart TV mode does it finish the activity.
     */
    private fun handleBack() {
        if (servicePanel.isVisible) {
            hideServiceMenu()
            renderProductUi()
            return
        }
        if (currentMode == PlayerMode.WTV_BOX) {
            enterImmersiveMode()
            return
        }
        finish()
    }

    /**
     * In Box mode this shows an explanation instead of exiting. In other modes a confirmed exit
     * sets suppressBoxRelaunch before finishing.
     */
    private fun showExitDialog() {
        if (currentMode == PlayerMode.WTV_BOX) {
            AlertDialog.Builder(this)
                .setTitle("WTV Box mode")
                .setMessage("Exit is disabled while WTV Box mode is active. Switch to Smart TV mode first if this device should behave like a normal TV app.")
                .setPositiveButton("OK", null)
                .setOnDismissListener { enterImmersiveMode() }
                .show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("Exit WelcomeTV?")
            .setMessage("Playback will stop until WelcomeTV is opened again.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Exit") { _, _ ->
                suppressBoxRelaunch = true
                // finishAndRemoveTask also drops the task from recents, and by then onStop sees
                // isFinishing and skips the relaunch.
                finishAndRemoveTask()
            }
            .setOnDismissListener { enterImmersiveMode() }
            .show()
    }

    /**
     * Every dialog re-enters immersive mode when dismissed, whichever button closed it.
     */
    private fun showClearContentCacheDialog() {
        AlertDialog.Builder(this)
            .setTitle("Clear cached content?")
            .setMessage("This keeps the player activation and operating mode, but removes the local slideshow, media and HTML cache. WelcomeTV will download the assigned content again when online.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Clear content") { _, _ -> performContentCacheReset() }
            .setOnDismissListener { enterImmersiveMode() }
            .show()
    }

    /**
     * Playback stops, provisioning pauses and recovery shuts down before the background deletion
     * starts. Activation and mode stores are left alone. recreate() afterwards builds new
     * components in a fresh onCreate.
     */
    private fun performContentCacheReset() {
        serviceResultText.text = "CACHE\nClearing local content cache…"
        playbackCoordinator.stop("Content cache reset requested from service menu.")
        provisioningManager.pause()
        recoveryCoordinator.shutdown()
        // A single-thread executor runs the database clear and the file deletion off the main
        // thread.
        val cacheResetExecutor = Executors.newSingleThreadExecutor()
        cacheResetExecutor.execute {
            // runCatching ignores a failure in either step, so a database error does not prevent
            // the file deletion or the recreate.
            runCatching { WtvDatabase.get(applicationContext).clearAllTables() }
            runCatching { File(filesDir, "wtv").deleteRecursively() }
            // The result text is set just before recreate, which rebuilds the views.
            runOnUiThread {
                serviceResultText.text = "CACHE\nContent cache cleared. Restarting sync…"
                recreate()
            }
        }
        // The worker thread ends once the queued clear has run.
        cacheResetExecutor.shutdown()
    }

    private fun showResetDialog() {
        AlertDialog.Builder(this)
            .setTitle("Reset this player?")
            .setMessage("This removes the activation, cached slideshow and operating mode from this device. WelcomeTV will return to a new activation code. The installation identity is preserved.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Reset") { _, _ -> performPlayerReset() }
            .setOnDismissListener { enterImmersiveMode() }
            .show()
    }

    /**
     * This shuts down every component and clears the stored mode before wiping activation,
     * credentials, config, database, files and mode store in the background. The activity is then
     * recreated in the UNSET state.
     */
    private fun performPlayerReset() {
        // This is set first so that onStop during the reset or the recreate does not schedule a
        // Box-mode relaunch.
        suppressBoxRelaunch = true
        serviceResultText.text = "RESET\nClearing local player state…"
        playbackCoordinator.stop("Player reset requested from service menu.")
        provisioningManager.destroy()
        recoveryCoordinator.shutdown()
        networkMonitor.stop()
        coreRuntime.shutdown("player-reset")
        statusReporter.shutdown()
        // The kiosk mode is cleared on the main thread, before the background wipe also clears
        // modeStore.
        kioskController.clearMode(this)
        val playerResetExecutor = Executors.newSingleThreadExecutor()
        playerResetExecutor.execute {
            // Each store is cleared inside its own runCatching, so one failing clear does not skip
            // the rest.
            runCatching { ActivationStore(applicationContext).clear() }
            runCatching { CredentialStore(applicationContext).clear() }
            runCatching { PlayerConfigStore(applicationContext).clear() }
            runCatching { WtvDatabase.get(applicationContext).clearAllTables() }
            runCatching { File(filesDir, "wtv").deleteRecursively() }
            runCatching { modeStore.clear() }
            runOnUiThread {
                // currentMode is reset before recreate, so anything reading the field before the
                // new onCreate does not see the old mode.
                currentMode = PlayerMode.UNSET
                recreate()
            }
        }
        playerResetExecutor.shutdown()
    }

    /**
     * On API 33 and above, back gestures go through the dispatcher at default priority to the same
     * handleBack used by onBackPressed and onKeyDown.
     */
    private fun installModernBackHandler() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
            ) { handleBack() }
        }
    }

    /**
     * On API 30 and above, status and navigation bars are hidden through WindowInsetsController,
     * and a swipe brings them back only briefly. Older versions set the equivalent
     * sticky-immersive flags on the decor view.
     */
    private fun enterImmersiveMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.apply {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
            )
        }
    }

    /**
     * These set the service-menu gesture: 5 counted presses within 4 000 ms.
     */
    companion object {
        private const val SERVICE_GESTURE_PRESS_COUNT = 5
        private const val SERVICE_GESTURE_WINDOW_MS = 4_000L
    }
}
