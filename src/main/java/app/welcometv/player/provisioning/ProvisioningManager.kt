/*
 * Drives a device from first launch to playable content. Each step runs on one background thread
 * and rereads the local stores to decide whether to resume a stored credential, keep polling a
 * stored activation code, or request a new code. It then talks to CORE and schedules its own next
 * step. Every outcome becomes an immutable ProvisioningSnapshot, built by copying the last one and
 * handed to onSnapshot, so fields a step does not touch carry over. Once a credential exists, each
 * cycle fetches the Player Config and, if the player is enabled, hands off to ManifestSyncEngine,
 * whose progress reports merge into the same snapshot. Nothing runs until start or refreshNow is
 * called; pause stops rescheduling and destroy stops the thread for good.
 */
package app.welcometv.player.provisioning

import android.content.Context
import app.welcometv.player.config.AppConfig
import app.welcometv.player.core.ActivationRecord
import app.welcometv.player.core.CoreApiClient
import app.welcometv.player.core.CoreApiException
import app.welcometv.player.core.CoreNetworkException
import app.welcometv.player.core.DeviceCredential
import app.welcometv.player.core.InstallationIdentity
import app.welcometv.player.core.PlayerConfig
import app.welcometv.player.core.ProtocolParser
import app.welcometv.player.storage.PlayerConfigStore
import app.welcometv.player.sync.ManifestSyncEngine
import app.welcometv.player.util.IsoTime
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Owns its stores, API client and executor itself. The caller supplies only a Context and a
 * listener that receives every published snapshot.
 */
class ProvisioningManager(
    context: Context,
    private val onSnapshot: (ProvisioningSnapshot) -> Unit,
) {
    /**
     * Only the application context is kept, so none of the stores built below holds on to the
     * caller's Context, such as an Activity.
     */
    private val appContext = context.applicationContext
    private val identityStore = InstallationIdentityStore(appContext)
    private val activationStore = ActivationStore(appContext)
    private val credentialStore = CredentialStore(appContext)
    private val configStore = PlayerConfigStore(appContext)
    private val descriptorFactory = AndroidDeviceDescriptorFactory(appContext)
    private val api = CoreApiClient()
    /**
     * Progress reports from the sync engine are copied into the current snapshot. Only manifest,
     * asset and cache fields change, so state and message stay whatever the provisioning step last
     * set.
     */
    private val manifestSync = ManifestSyncEngine(appContext, api) { sync ->
        publish(snapshot.copy(
            manifestSyncState = sync.state.wireValue,
            manifestVersion = sync.manifestVersion,
            manifestSchema = sync.schemaVersion,
            manifestSource = sync.source,
            activeManifestVersion = sync.activeManifestVersion,
            assetsRequired = sync.assetsRequired,
            assetsCached = sync.assetsCached,
            assetsDownloaded = sync.assetsDownloaded,
            assetsMissing = sync.assetsMissing,
            syncCurrentIndex = sync.currentIndex,
            syncCurrentFilename = sync.currentFilename,
            syncCurrentBytes = sync.currentBytes,
            syncCurrentTotalBytes = sync.currentTotalBytes,
            cacheBytes = sync.cacheBytes,
            lastManifestSyncAt = sync.lastSyncAt,
            manifestError = sync.lastError,
        ))
    }
    /**
     * A single named thread, so provisioning steps never run in parallel. A release request queued
     * with execute waits behind the step in progress.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "wtv-provisioning")
    }
    /**
     * Set for the whole of a step. runStep skips a new step while it is set instead of letting two
     * bootstraps overlap.
     */
    private val working = AtomicBoolean(false)
    /**
     * Once true it is never reset. start, refreshNow and handleRuntimeDeviceRelease return early
     * after that.
     */
    @Volatile private var destroyed = false
    /**
     * Cleared by pause and destroy. While it is false, schedule queues nothing, so a step already
     * running finishes but sets up no follow-up.
     */
    @Volatile private var active = false
    /**
     * Last published value. Every step builds its next value with copy from this one, so any field
     * it leaves out keeps its previous value.
     */
    @Volatile private var snapshot = ProvisioningSnapshot()
    /**
     * Network backoff delay in seconds, starting at 5. It is changed only by nextRetry and
     * resetRetry.
     */
    private var retrySeconds = 5L
    /**
     * Handle of the pending follow-up step. schedule cancels it before queuing another, so a new
     * schedule replaces a pending one rather than adding a second.
     */
    private var scheduled: ScheduledFuture<*>? = null

    /**
     * Reads the volatile field, so any thread sees the value publish stored most recently.
     */
    fun currentSnapshot(): ProvisioningSnapshot = snapshot

    /**
     * Marks the manager active and queues a step with no delay.
     */
    fun start() {
        if (destroyed) return
        active = true
        schedule(0)
    }

    /**
     * Cancels the pending step without interrupting one that is running. A later start resumes
     * from whatever the stores hold, because each step rereads them.
     */
    fun pause() {
        active = false
        scheduled?.cancel(false)
        scheduled = null
    }

    /**
     * Interrupts a running step, shuts the executor down and blocks every later start or refresh.
     */
    fun destroy() {
        destroyed = true
        active = false
        scheduled?.cancel(true)
        executor.shutdownNow()
    }

    /**
     * Same effect as start: a pending delayed step, such as a long backoff wait, is cancelled and
     * a step runs right away.
     */
    fun refreshNow() {
        if (destroyed) return
        active = true
        schedule(0)
    }

    /**
     * Handles a release reported by CORE while the player runs. The work is queued on the
     * provisioning thread so the wipe cannot interleave with a step in progress.
     */
    fun handleRuntimeDeviceRelease(code: String, message: String) {
        if (destroyed) return
        executor.execute {
            // Credential, config and activation are all wiped, so the next bootstrap finds nothing
            // to resume and requests a new activation code.
            credentialStore.clear()
            configStore.clear()
            activationStore.clear()
            val identity = identityStore.read()
            // A fresh snapshot rather than a copy. Player, entitlement and manifest fields return
            // to their defaults; only the installation id and the release code and message are
            // filled in.
            publish(ProvisioningSnapshot(
                state = ProvisioningState.CONNECTING,
                message = "Device released by CORE; starting provisioning again…",
                installationUuid = identity?.installationUuid.orEmpty(),
                lastErrorCode = code,
                lastErrorMessage = message,
            ))
            // Restarts only when not paused. A paused manager picks up the wiped state on its next
            // start.
            if (active) schedule(1)
        }
    }

    /**
     * delaySeconds is clamped to zero, so a zero or negative interval from CORE runs at once.
     * Nothing is queued when the manager is paused or destroyed.
     */
    private fun schedule(delaySeconds: Long) {
        if (!active || destroyed) return
        scheduled?.cancel(false)
        scheduled = executor.schedule({ runStep() }, delaySeconds.coerceAtLeast(0), TimeUnit.SECONDS)
    }

    private fun runStep() {
        // Each queued step enters here. The finally block clears working even when bootstrap
        // throws, so a failed step cannot block every later one.
        if (!active || destroyed || !working.compareAndSet(false, true)) return
        try {
            bootstrap()
        } finally {
            working.set(false)
        }
    }

    /**
     * Chooses a path from local state in a fixed priority. A stored credential wins over a stored
     * activation, which wins over starting a new activation.
     */
    private fun bootstrap() {
        // Without an installation id nothing else can proceed. A storage failure ends the step in
        // ERROR with a 30-second retry.
        val identity = runCatching { identityStore.getOrCreate() }.getOrElse { error ->
            fail("identity_storage", error.message ?: "Installation identity could not be created.", 30L)
            return
        }
        publish(snapshot.copy(installationUuid = identity.installationUuid))
        val credential = credentialStore.read()
        // With a credential, the cached config is shown first so playback can start before any
        // network call. fetchConfig then refreshes it within the same step.
        if (credential != null) {
            publishFastLocalBootstrap(identity, credential)
            fetchConfig(identity, credential)
            return
        }
        val activation = activationStore.read()
        // A pollable activation is resumed so the code on screen survives restarts. A record here
        // with status claimed means the claim was saved but no credential was, so polling again
        // gives the claim another try.
        if (activation != null && activationStore.canPoll(activation)) {
            publishForActivation(activation, if (activation.status == "claimed") {
                ProvisioningState.ACTIVATED
            } else {
                ProvisioningState.WAITING_FOR_ASSIGNMENT
            })
            pollActivation(identity, activation)
            return
        }
        // A record that can no longer be polled is dropped before a new code is requested.
        if (activation != null) activationStore.clear()
        beginActivation(identity)
    }

    /**
     * Publishes READY_OFFLINE from the cached config and stored content before CORE is contacted.
     * It returns without publishing when no cached config exists for this credential.
     */
    private fun publishFastLocalBootstrap(identity: InstallationIdentity, credential: DeviceCredential) {
        val cached = configStore.read(credential) ?: return
        // If the cached entitlement forbids offline playback, only the stored sync status is
        // shown, with playerEnabled false. No content is restored.
        if (!cached.offlinePlaybackAllowed()) {
            val stored = manifestSync.snapshotFromStorage(credential.playerUuid)
            publish(snapshot.copy(
                state = ProvisioningState.READY_OFFLINE,
                message = offlineEntitlementMessage(cached),
                installationUuid = identity.installationUuid,
                coreDeviceUuid = credential.coreDeviceUuid,
                credentialStored = true,
                playerUuid = cached.playerUuid,
                playerCode = cached.playerCode,
                roomLabel = cached.roomLabel,
                playerEnabled = false,
                slideshowId = cached.slideshowId,
                configSchema = cached.schemaVersion,
                entitlementStatus = cached.entitlementStatus,
                entitlementSlotType = cached.entitlementSlotType,
                entitlementMode = cached.entitlementMode,
                entitlementValidUntil = cached.entitlementValidUntil,
                configRevision = cached.configRevision,
                configSource = "cache-fast",
                statusIntervalSeconds = cached.statusIntervalSeconds,
                manifestSyncState = stored.state.wireValue,
                manifestVersion = stored.manifestVersion,
                activeManifestVersion = stored.activeManifestVersion,
                assetsRequired = stored.assetsRequired,
                assetsCached = stored.assetsCached,
                assetsMissing = stored.assetsMissing,
                cacheBytes = stored.cacheBytes,
                lastManifestSyncAt = stored.lastSyncAt,
                manifestError = stored.lastError,
            ))
            return
        }
        // A thrown error or any state other than READY_OFFLINE leaves the snapshot untouched. This
        // fast path can only add a ready state, never an error, and fetchConfig runs afterwards
        // either way.
        val restored = runCatching { manifestSync.restoreLocalFast(credential, cached) }.getOrNull() ?: return
        if (restored.state != ManifestSyncEngine.State.READY_OFFLINE) return
        publish(snapshot.copy(
            state = ProvisioningState.READY_OFFLINE,
            message = "Fast offline bootstrap ready; starting activated local content before CORE refresh…",
            installationUuid = identity.installationUuid,
            coreDeviceUuid = credential.coreDeviceUuid,
            credentialStored = true,
            playerUuid = cached.playerUuid,
            playerCode = cached.playerCode,
            roomLabel = cached.roomLabel,
            playerEnabled = true,
            slideshowId = cached.slideshowId,
            configSchema = cached.schemaVersion,
            entitlementStatus = cached.entitlementStatus,
            entitlementSlotType = cached.entitlementSlotType,
            entitlementMode = cached.entitlementMode,
            entitlementValidUntil = cached.entitlementValidUntil,
            configRevision = cached.configRevision,
            configSource = "cache-fast",
            statusIntervalSeconds = cached.statusIntervalSeconds,
            manifestSyncState = restored.state.wireValue,
            manifestVersion = restored.manifestVersion,
            manifestSchema = restored.schemaVersion,
            manifestSource = restored.source,
            activeManifestVersion = restored.activeManifestVersion,
            assetsRequired = restored.assetsRequired,
            assetsCached = restored.assetsCached,
            assetsMissing = restored.assetsMissing,
            cacheBytes = restored.cacheBytes,
            lastManifestSyncAt = restored.lastSyncAt,
            manifestError = restored.lastError,
        ))
    }

    /**
     * Asks CORE for a new activation code. The old code and error fields are blanked first, so a
     * stale code is not on screen while connecting.
     */
    private fun beginActivation(identity: InstallationIdentity) {
        publish(snapshot.copy(
            state = ProvisioningState.CONNECTING,
            message = "Connecting this Android TV to WelcomeTV CORE…",
            activationCode = "",
            lastErrorCode = "",
            lastErrorMessage = "",
        ))
        try {
            val descriptor = descriptorFactory.create(identity)
            // CORE receives the installation id, build, protocol version and display details
            // nested under capabilities, next to the device block built below.
            val capabilities = JSONObject()
                .put("installation_uuid", identity.installationUuid)
                .put("provisioning_phase", "android-v0.9.1")
                .put("build_label", AppConfig.buildLabel)
                .put("protocol_version", AppConfig.PROTOCOL_VERSION)
                .put("display_width", descriptor.displayWidth)
                .put("display_height", descriptor.displayHeight)
                .put("model_code", descriptor.modelCode)
                .put("firmware", descriptor.firmware)
                .put("native_android_player", true)
            val payload = JSONObject()
                .put("platform", descriptor.platform)
                .put("app_version", AppConfig.appVersion)
                .put("device", JSONObject()
                    .put("manufacturer", descriptor.manufacturer)
                    .put("model", descriptor.model)
                    .put("vendor_device_id", descriptor.vendorDeviceId)
                    .put("os_name", descriptor.osName)
                    .put("os_version", descriptor.osVersion))
                .put("capabilities", capabilities)
            val response = api.beginActivation(payload)
            val record = ProtocolParser.activationFromBegin(response, identity)
            // The record is saved before it is shown, so a restart resumes polling this same code.
            // The first poll waits pollIntervalSeconds.
            activationStore.save(record)
            resetRetry()
            publishForActivation(record, ProvisioningState.WAITING_FOR_ASSIGNMENT)
            schedule(record.pollIntervalSeconds)
        } catch (e: CoreNetworkException) {
            retryNetwork("CORE is unavailable; retrying activation automatically.", e)
        } catch (e: CoreApiException) {
            handleBeginApiError(e)
        } catch (e: Exception) {
            fail("activation_invalid", e.message ?: "Activation failed.", 30)
        }
    }

    /**
     * Checks whether the stored activation has been claimed. Every branch schedules a follow-up
     * step or moves straight on to fetchConfig.
     */
    private fun pollActivation(identity: InstallationIdentity, stored: ActivationRecord) {
        try {
            val response = api.pollActivation(stored)
            val record = ProtocolParser.activationFromPoll(response, stored)
            when (record.status) {
                "pending" -> {
                    // Saving each pending record keeps the stored copy in line with what CORE last
                    // returned, including the poll interval used just below.
                    activationStore.save(record)
                    resetRetry()
                    publishForActivation(record, ProvisioningState.WAITING_FOR_ASSIGNMENT)
                    schedule(record.pollIntervalSeconds)
                }
                "claimed" -> {
                    // Order matters here. The claimed record is stored before the credential is
                    // parsed, and the activation is cleared only after the credential is saved. A
                    // failure in between therefore leaves a claimed record for the next bootstrap
                    // to poll again.
                    activationStore.save(record)
                    val credential = ProtocolParser.credentialFromClaim(response, record, identity)
                    // The credential returned by the store, not the parsed one, is used from here
                    // on.
                    val savedCredential = credentialStore.save(credential)
                    activationStore.clear()
                    resetRetry()
                    publish(snapshot.copy(
                        state = ProvisioningState.ACTIVATED,
                        message = "Player assigned. Loading Player Config…",
                        coreDeviceUuid = savedCredential.coreDeviceUuid,
                        credentialStored = true,
                        playerUuid = savedCredential.playerUuid,
                        playerCode = savedCredential.playerCode,
                        lastCoreSuccessAt = IsoTime.now(),
                        lastErrorCode = "",
                        lastErrorMessage = "",
                    ))
                    // Config is fetched in this same step rather than scheduled, so the player
                    // goes straight from claim to content sync.
                    fetchConfig(identity, savedCredential)
                }
                "expired", "cancelled" -> {
                    activationStore.clear()
                    // The old code stays in the snapshot for now. The 1-second step finds no
                    // activation, and beginActivation blanks the code while requesting a new one.
                    publish(snapshot.copy(
                        state = ProvisioningState.CONNECTING,
                        message = "Activation ended; requesting a new code…",
                    ))
                    schedule(1)
                }
                else -> fail("activation_status_unsupported", "CORE returned unsupported activation status: ${record.status}", 30)
            }
        } catch (e: CoreNetworkException) {
            // The stored record is passed along, so the snapshot keeps showing the same activation
            // code while polling backs off.
            retryNetwork("Connection lost. Activation code is preserved and polling will retry.", e, stored)
        } catch (e: CoreApiException) {
            when (e.httpStatus) {
                // These statuses mean the activation itself is unusable, so it is dropped and a
                // new code is requested after 1 second. Any other status keeps the code and
                // retries.
                410, 401, 404 -> {
                    activationStore.clear()
                    publish(snapshot.copy(
                        state = ProvisioningState.CONNECTING,
                        message = "Activation is no longer usable; requesting a new code…",
                        activationCode = "",
                        lastErrorCode = e.coreCode,
                        lastErrorMessage = e.message,
                    ))
                    schedule(1)
                }
                else -> retryApi(e, stored)
            }
        } catch (e: Exception) {
            fail("activation_poll_invalid", e.message ?: "Activation polling failed.", 30)
        }
    }

    /**
     * Loads the Player Config for a stored credential, then either blocks playback, syncs the
     * manifest, or falls back to the cached config when CORE is unreachable.
     */
    private fun fetchConfig(identity: InstallationIdentity, credential: DeviceCredential) {
        publish(snapshot.copy(
            state = ProvisioningState.LOADING_CONFIG,
            message = "Loading Player Config from CORE…",
            installationUuid = identity.installationUuid,
            coreDeviceUuid = credential.coreDeviceUuid,
            credentialStored = true,
            playerUuid = credential.playerUuid,
            playerCode = credential.playerCode,
        ))
        try {
            val response = api.fetchPlayerConfig(credential)
            val config = ProtocolParser.playerConfig(response, credential)
            // Saved before anything else, so a later network failure, including in the manifest
            // sync, can fall back to this config.
            configStore.save(config)
            resetRetry()
            publish(snapshot.copy(
                state = ProvisioningState.SYNCING_CONTENT,
                message = if (config.slideshowId == null) {
                    "Player activated. Applying unassigned content state…"
                } else {
                    "Player Config loaded. Synchronizing verified local content…"
                },
                installationUuid = identity.installationUuid,
                coreDeviceUuid = credential.coreDeviceUuid,
                credentialStored = true,
                playerUuid = config.playerUuid,
                playerCode = config.playerCode,
                roomLabel = config.roomLabel,
                playerEnabled = config.enabled,
                slideshowId = config.slideshowId,
                configSchema = config.schemaVersion,
                entitlementStatus = config.entitlementStatus,
                entitlementSlotType = config.entitlementSlotType,
                entitlementMode = config.entitlementMode,
                entitlementValidUntil = config.entitlementValidUntil,
                configRevision = config.configRevision,
                configSource = "network",
                statusIntervalSeconds = config.statusIntervalSeconds,
                lastCoreSuccessAt = IsoTime.now(),
                lastErrorCode = "",
                lastErrorMessage = "",
            ))
            // A disabled player requests no manifest. It shows only what storage already holds,
            // with playerEnabled false.
            if (!config.enabled) {
                val engineState = manifestSync.snapshotFromStorage(config.playerUuid)
                publish(snapshot.copy(
                    state = ProvisioningState.READY,
                    message = "CORE entitlement blocks playback (${config.entitlementStatus}); cached content is retained but no fresh manifest is requested.",
                    playerEnabled = false,
                    manifestSyncState = engineState.state.wireValue,
                    manifestVersion = engineState.manifestVersion,
                    activeManifestVersion = engineState.activeManifestVersion,
                    assetsRequired = engineState.assetsRequired,
                    assetsCached = engineState.assetsCached,
                    assetsMissing = engineState.assetsMissing,
                    cacheBytes = engineState.cacheBytes,
                    lastManifestSyncAt = engineState.lastSyncAt,
                    manifestError = engineState.lastError,
                ))
                // The config is still re-fetched on its usual interval, so a restored entitlement
                // is picked up on the next cycle.
                schedule(config.configIntervalSeconds)
                return
            }
            synchronizeManifestOnline(credential, config)
        } catch (e: CoreNetworkException) {
            // With a cached config for this credential, the device stays READY_OFFLINE. Whether it
            // plays depends on the cached entitlement's offlinePlaybackAllowed.
            val cached = configStore.read(credential)
            if (cached != null) {
                val offlinePlaybackAllowed = cached.offlinePlaybackAllowed()
                publish(snapshot.copy(
                    state = ProvisioningState.READY_OFFLINE,
                    message = if (offlinePlaybackAllowed) {
                        "CORE unavailable; restoring cached Player Config and verified local content."
                    } else {
                        offlineEntitlementMessage(cached)
                    },
                    installationUuid = identity.installationUuid,
                    coreDeviceUuid = credential.coreDeviceUuid,
                    credentialStored = true,
                    playerUuid = cached.playerUuid,
                    playerCode = cached.playerCode,
                    roomLabel = cached.roomLabel,
                    playerEnabled = offlinePlaybackAllowed,
                    entitlementStatus = cached.entitlementStatus,
                    entitlementSlotType = cached.entitlementSlotType,
                    entitlementMode = cached.entitlementMode,
                    entitlementValidUntil = cached.entitlementValidUntil,
                    slideshowId = cached.slideshowId,
                    configSchema = cached.schemaVersion,
                    configRevision = cached.configRevision,
                    configSource = "cache",
                    statusIntervalSeconds = cached.statusIntervalSeconds,
                    lastErrorCode = "network",
                    lastErrorMessage = e.message,
                ))
                if (offlinePlaybackAllowed) {
                    // Wrapped because the local restore may itself fail; the retry below must
                    // still be scheduled.
                    val engineState = runCatching { manifestSync.restoreLocal(credential, cached) }.getOrNull()
                    // Only the message changes. It reports whether the restore reached
                    // READY_OFFLINE; a thrown restore gives null and falls into the incomplete
                    // case.
                    publish(snapshot.copy(
                        state = ProvisioningState.READY_OFFLINE,
                        message = if (engineState?.state == ManifestSyncEngine.State.READY_OFFLINE) {
                            "Offline ready: cached config and all local media Assets verified."
                        } else {
                            "Offline config restored, but no complete verified local content set is available."
                        },
                    ))
                }
            } else {
                // No cached config to fall back on. The credential is kept, and only the fetch is
                // retried.
                publish(snapshot.copy(
                    state = ProvisioningState.WAITING_FOR_NETWORK,
                    message = "CORE unavailable; credential is safe and config fetch will retry.",
                    credentialStored = true,
                    lastErrorCode = "network",
                    lastErrorMessage = e.message,
                ))
            }
            // Both branches back off. retrySeconds goes back to 5 only after a later success.
            schedule(nextRetry())
        } catch (e: CoreApiException) {
            when {
                // coreCode is matched by substring. Clearing credential and config makes the
                // 1-second step fall through to the activation path.
                e.httpStatus == 401 || e.coreCode.contains("device_revoked") || e.coreCode.contains("device_unbound") -> {
                    credentialStore.clear()
                    configStore.clear()
                    publish(snapshot.copy(
                        state = ProvisioningState.CONNECTING,
                        message = "Device credential is no longer valid; starting provisioning again…",
                        credentialStored = false,
                        lastErrorCode = e.coreCode,
                        lastErrorMessage = e.message,
                    ))
                    schedule(1)
                }
                else -> fail(e.coreCode, e.message, e.retryAfterSeconds ?: 30)
            }
        } catch (e: Exception) {
            fail("player_config_invalid", e.message ?: "Player Config is invalid.", 30)
        }
    }

    /**
     * Runs the manifest sync for an enabled config and maps each outcome to a snapshot and a next
     * delay. Where possible it restores the last verified local content instead of reporting a
     * bare error.
     */
    private fun synchronizeManifestOnline(credential: DeviceCredential, config: PlayerConfig) {
        try {
            val sync = manifestSync.synchronize(credential, config)
            // Reset only after the sync returns without throwing.
            resetRetry()
            publish(snapshot.copy(
                state = ProvisioningState.READY,
                message = when (sync.state) {
                    ManifestSyncEngine.State.UNASSIGNED -> "Player activated. No slideshow assigned; stale active content pointer cleared."
                    ManifestSyncEngine.State.READY -> "Manifest verified and activated locally. Native playback may consume the active set."
                    else -> "Player configured; manifest sync finished with ${sync.state.wireValue}."
                },
                lastCoreSuccessAt = IsoTime.now(),
                lastErrorCode = "",
                lastErrorMessage = "",
            ))
            // A successful sync waits the config interval, so the next cycle begins again from
            // fetchConfig.
            schedule(config.configIntervalSeconds)
        } catch (e: CoreNetworkException) {
            // Network failure during sync: previously verified content is restored, and the result
            // only picks the message; the state is READY_OFFLINE in both cases.
            val restored = manifestSync.restoreLocal(credential, config)
            publish(snapshot.copy(
                state = ProvisioningState.READY_OFFLINE,
                message = if (restored.state == ManifestSyncEngine.State.READY_OFFLINE) {
                    "Manifest refresh failed; previous verified content remains active offline."
                } else {
                    "Manifest refresh failed and no complete verified local content set is available."
                },
                lastErrorCode = "network",
                lastErrorMessage = e.message ?: "",
            ))
            schedule(nextRetry())
        } catch (e: CoreApiException) {
            when {
                // Each field takes the value from the error details when it is not blank, else the
                // config's value. For example, a blank detail and a blank config status give
                // not_entitled.
                e.coreCode.contains("manifest_not_entitled") -> {
                    val blockedStatus = e.details?.optString("entitlement_status")?.takeIf { it.isNotBlank() }
                        ?: config.entitlementStatus.ifBlank { "not_entitled" }
                    val blockedSlotType = e.details?.optString("slot_type")?.takeIf { it.isNotBlank() }
                        ?: config.entitlementSlotType
                    val blockedValidUntil = e.details?.optString("valid_until")?.takeIf { it.isNotBlank() }
                        ?: config.entitlementValidUntil
                    // The blocked entitlement is stored with enabled false, so a later offline
                    // start takes the blocked path in publishFastLocalBootstrap.
                    configStore.save(config.copy(
                        enabled = false,
                        entitlementStatus = blockedStatus,
                        entitlementSlotType = blockedSlotType,
                        entitlementValidUntil = blockedValidUntil,
                    ))
                    val restored = manifestSync.snapshotFromStorage(config.playerUuid)
                    publish(snapshot.copy(
                        state = ProvisioningState.READY,
                        message = "CORE entitlement changed to $blockedStatus; playback is blocked and cached content is retained.",
                        playerEnabled = false,
                        entitlementStatus = blockedStatus,
                        entitlementSlotType = blockedSlotType,
                        entitlementValidUntil = blockedValidUntil,
                        manifestSyncState = restored.state.wireValue,
                        manifestVersion = restored.manifestVersion,
                        activeManifestVersion = restored.activeManifestVersion,
                        assetsRequired = restored.assetsRequired,
                        assetsCached = restored.assetsCached,
                        assetsMissing = restored.assetsMissing,
                        cacheBytes = restored.cacheBytes,
                        lastManifestSyncAt = restored.lastSyncAt,
                        lastErrorCode = e.coreCode,
                        lastErrorMessage = e.message,
                    ))
                    // Waits a fixed 30 seconds, not the config interval, before fetching the
                    // config again.
                    schedule(30)
                }
                // A restored READY_OFFLINE set counts as READY here, because the previous content
                // keeps playing while the new manifest is prepared.
                e.coreCode.contains("manifest_not_ready") -> {
                    val restored = manifestSync.restoreLocal(credential, config)
                    publish(snapshot.copy(
                        state = if (restored.state == ManifestSyncEngine.State.READY_OFFLINE) {
                            ProvisioningState.READY
                        } else {
                            ProvisioningState.SYNCING_CONTENT
                        },
                        message = if (restored.state == ManifestSyncEngine.State.READY_OFFLINE) {
                            "New manifest is not ready yet; previous verified content remains active."
                        } else {
                            "CORE manifest is not ready yet; retrying automatically."
                        },
                        lastErrorCode = e.coreCode,
                        lastErrorMessage = e.message,
                    ))
                    schedule(e.retryAfterSeconds ?: AppConfig.DEFAULT_MANIFEST_RETRY_SECONDS)
                }
                e.coreCode.contains("manifest_unassigned") -> {
                    // Syncing a copy with no slideshowId clears the active content pointer, as the
                    // message below reports.
                    manifestSync.synchronize(credential, config.copy(slideshowId = null))
                    publish(snapshot.copy(
                        state = ProvisioningState.READY,
                        message = "CORE reports no manifest assignment; active content pointer cleared.",
                        lastErrorCode = e.coreCode,
                        lastErrorMessage = e.message,
                    ))
                    schedule(config.configIntervalSeconds)
                }
                // The manifest codes are checked first, so this credential branch only applies
                // when none of them matched.
                e.httpStatus == 401 || e.coreCode.contains("device_revoked") || e.coreCode.contains("device_unbound") -> {
                    credentialStore.clear()
                    configStore.clear()
                    publish(snapshot.copy(
                        state = ProvisioningState.CONNECTING,
                        message = "Device credential is no longer valid; starting provisioning again…",
                        credentialStored = false,
                        lastErrorCode = e.coreCode,
                        lastErrorMessage = e.message,
                    ))
                    schedule(1)
                }
                else -> {
                    // On any other CORE error, the outcome is READY if old content can be
                    // restored, otherwise ERROR. Both wait the server's retry hint or the default
                    // manifest retry.
                    val restored = manifestSync.restoreLocal(credential, config)
                    publish(snapshot.copy(
                        state = if (restored.state == ManifestSyncEngine.State.READY_OFFLINE) {
                            ProvisioningState.READY
                        } else {
                            ProvisioningState.ERROR
                        },
                        message = if (restored.state == ManifestSyncEngine.State.READY_OFFLINE) {
                            "Manifest update failed; previous verified content remains active."
                        } else {
                            "Manifest synchronization failed: ${e.message}"
                        },
                        lastErrorCode = e.coreCode,
                        lastErrorMessage = e.message,
                    ))
                    schedule(e.retryAfterSeconds ?: AppConfig.DEFAULT_MANIFEST_RETRY_SECONDS)
                }
            }
        } catch (e: Exception) {
            // The restore is wrapped because this branch covers failures of unknown origin. If the
            // restore throws too, the result is null and the state falls back to ERROR.
            val restored = runCatching { manifestSync.restoreLocal(credential, config) }.getOrNull()
            publish(snapshot.copy(
                state = if (restored?.state == ManifestSyncEngine.State.READY_OFFLINE) {
                    ProvisioningState.READY
                } else {
                    ProvisioningState.ERROR
                },
                message = if (restored?.state == ManifestSyncEngine.State.READY_OFFLINE) {
                    "Candidate manifest failed validation; previous verified content remains active."
                } else {
                    "Manifest synchronization failed."
                },
                manifestError = e.message ?: "",
                lastErrorCode = "manifest_sync_failed",
                lastErrorMessage = e.message ?: "",
            ))
            schedule(AppConfig.DEFAULT_MANIFEST_RETRY_SECONDS)
        }
    }

    /**
     * Chooses why offline playback is blocked. A disabled config is checked first; then, for
     * example, status LICENSED (case ignored) with a non-blank validUntil gives the
     * expired-coverage message.
     */
    private fun offlineEntitlementMessage(config: PlayerConfig): String {
        return when {
            !config.enabled -> "Cached CORE entitlement blocks playback (${config.entitlementStatus}); cached content is retained while offline."
            config.entitlementStatus.equals("licensed", ignoreCase = true) && config.entitlementValidUntil.isNotBlank() ->
                "Paid playback coverage expired at the exclusive ${config.entitlementValidUntil} boundary; cached content is retained but blocked offline."
            else -> "Cached CORE entitlement does not permit offline playback; cached content is retained."
        }
    }

    private fun handleBeginApiError(e: CoreApiException) {
        // A 400 whose message mentions platform gets a fixed explanation. Any other error keeps
        // CORE's own message.
        val message = if (e.httpStatus == 400 && e.message.contains("platform", ignoreCase = true)) {
            "CORE rejected platform=android. Add Android to the CORE Device platform allowlist before using Android v0.9.1."
        } else {
            e.message
        }
        fail(e.coreCode, message, e.retryAfterSeconds ?: 30)
    }

    /**
     * Keeps the activation on screen under a CORE-error message and records the error code. It
     * waits CORE's retryAfterSeconds when given, otherwise the backoff.
     */
    private fun retryApi(e: CoreApiException, activation: ActivationRecord? = null) {
        if (activation != null) {
            publishForActivation(activation, ProvisioningState.WAITING_FOR_NETWORK, "CORE error; activation is preserved and will retry.")
        }
        publish(snapshot.copy(lastErrorCode = e.coreCode, lastErrorMessage = e.message))
        schedule(e.retryAfterSeconds ?: nextRetry())
    }

    /**
     * With an activation, the snapshot keeps that code on screen. Without one, it records a
     * network error. Both wait the next backoff delay.
     */
    private fun retryNetwork(message: String, e: Exception, activation: ActivationRecord? = null) {
        if (activation != null) {
            publishForActivation(activation, ProvisioningState.WAITING_FOR_NETWORK, message)
        } else {
            publish(snapshot.copy(state = ProvisioningState.WAITING_FOR_NETWORK, message = message, lastErrorCode = "network", lastErrorMessage = e.message ?: ""))
        }
        schedule(nextRetry())
    }

    /**
     * Publishes ERROR and retries after at least 5 seconds. For example, 0 becomes 5, while 120
     * stays 120.
     */
    private fun fail(code: String, message: String, retryAfterSeconds: Long) {
        publish(snapshot.copy(state = ProvisioningState.ERROR, message = message, lastErrorCode = code, lastErrorMessage = message))
        schedule(retryAfterSeconds.coerceAtLeast(5L))
    }

    /**
     * Shows an activation's code and expiry in the given state. messageOverride wins; otherwise
     * the state picks a message, and any other state keeps the current one.
     */
    private fun publishForActivation(
        activation: ActivationRecord,
        state: ProvisioningState,
        messageOverride: String? = null,
    ) {
        publish(snapshot.copy(
            state = state,
            message = messageOverride ?: when (state) {
                ProvisioningState.WAITING_FOR_ASSIGNMENT -> "Enter this code in WelcomeTV CORE. Assignment is checked automatically."
                ProvisioningState.WAITING_FOR_NETWORK -> "Network unavailable. This activation code is preserved."
                else -> snapshot.message
            },
            activationUuid = activation.activationUuid,
            activationCode = activation.activationCode,
            activationExpiresAt = activation.expiresAt,
            coreDeviceUuid = activation.coreDeviceUuid,
            lastCoreSuccessAt = if (state == ProvisioningState.WAITING_FOR_ASSIGNMENT) IsoTime.now() else snapshot.lastCoreSuccessAt,
            lastErrorCode = if (state == ProvisioningState.WAITING_FOR_ASSIGNMENT) "" else snapshot.lastErrorCode,
            lastErrorMessage = if (state == ProvisioningState.WAITING_FOR_ASSIGNMENT) "" else snapshot.lastErrorMessage,
        ))
    }

    /**
     * The field is stored before the callback runs, so a listener calling currentSnapshot sees the
     * value it was just given.
     */
    private fun publish(value: ProvisioningSnapshot) {
        snapshot = value
        onSnapshot(value)
    }

    /**
     * Called after each successful CORE exchange, so the next failure starts backing off from 5
     * seconds again.
     */
    private fun resetRetry() {
        retrySeconds = 5L
    }

    /**
     * Returns the current delay and doubles the stored one up to MAX_ACTIVATION_BACKOFF_SECONDS.
     * Successive calls give 5, 10, 20, 40 and so on; after the cap is reached, each call returns
     * the cap.
     */
    private fun nextRetry(): Long {
        val value = retrySeconds
        retrySeconds = (retrySeconds * 2L).coerceAtMost(AppConfig.MAX_ACTIVATION_BACKOFF_SECONDS)
        return value
    }
}
