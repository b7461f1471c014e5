/*
 * Turns CORE's JSON response bodies into the player's activation, credential, config and manifest
 * records, and rejects any document that breaks the expected shape: require throws
 * IllegalArgumentException and error throws IllegalStateException. The calls follow the device
 * lifecycle. activationFromBegin creates an ActivationRecord, activationFromPoll refreshes it, and
 * credentialFromClaim turns it into a DeviceCredential. playerConfig and playerManifest then check
 * later documents against that credential's Player and Device UUIDs. The object holds no state, so
 * each result depends only on its arguments, AppConfig and the current time from IsoTime.
 */
package app.welcometv.player.core

import app.welcometv.player.config.AppConfig
import app.welcometv.player.util.IsoTime
import java.util.Locale
import org.json.JSONObject

object ProtocolParser {
    /**
     * Builds the first ActivationRecord from the begin response, combining server fields with the
     * local installation identity.
     */
    fun activationFromBegin(
        body: JSONObject,
        identity: InstallationIdentity
    ): ActivationRecord {
        // A missing or false success flag counts as failure, so an error body is never read as an
        // activation.
        require(body.optBoolean("success", false)) {
            "CORE returned an unsuccessful activation document."
        }

        val activation = body.optJSONObject("activation")
            ?: error("Activation response is missing activation.")
        val device = body.optJSONObject("device")
            ?: error("Activation response is missing device.")

        val activationUuid = activation.requiredString("activation_uuid")
        val code = activation.requiredString("code")
        val token = activation.requiredString("activation_token")

        // Only the prefix is checked; the rest of the token is stored exactly as sent.
        require(token.startsWith("wtv_act_")) {
            "Activation token has an invalid format."
        }

        // Status falls back to pending when absent. The poll interval is floored at one second, so
        // a server value of 0 or -5 becomes 1 and polling always waits between requests.
        // installationUuid comes from the local identity and coreBaseUrl from AppConfig, never
        // from the response.
        return ActivationRecord(
            installationUuid = identity.installationUuid,
            activationUuid = activationUuid,
            activationCode = code,
            activationToken = token,
            status = activation.optString("status", "pending"),
            expiresAt = activation.requiredString("expires_at"),
            pollIntervalSeconds = activation.optLong("poll_interval_seconds", AppConfig.DEFAULT_ACTIVATION_POLL_SECONDS)
                .coerceAtLeast(1L),
            coreDeviceUuid = device.requiredString("device_uuid"),
            coreBaseUrl = AppConfig.coreBaseUrl,
            createdAtLocal = IsoTime.now()
        )
    }

    /**
     * Refreshes an existing record from a poll response rather than building a new one. Only
     * status, expiry and the last-poll time change; token, code and poll interval keep their
     * values from the begin response.
     */
    fun activationFromPoll(
        body: JSONObject,
        previous: ActivationRecord
    ): ActivationRecord {
        require(body.optBoolean("success", false)) {
            "CORE returned an unsuccessful activation status document."
        }

        val activation = body.optJSONObject("activation")
            ?: error("Activation status response is missing activation.")
        val device = body.optJSONObject("device")
            ?: error("Activation status response is missing device.")

        val activationUuid = activation.requiredString("activation_uuid")

        // Stops a response for some other activation from being merged into this record.
        require(activationUuid == previous.activationUuid) {
            "CORE activation UUID changed during polling."
        }

        val coreDeviceUuid = device.requiredString("device_uuid")

        require(coreDeviceUuid == previous.coreDeviceUuid) {
            "CORE Device UUID changed during activation polling."
        }

        // Unlike the begin response, status is required here. A blank or absent expires_at keeps
        // the previous expiry instead of clearing it.
        return previous.copy(
            status = activation.requiredString("status"),
            expiresAt = activation.optString("expires_at")
                .ifBlank { previous.expiresAt },
            coreDeviceUuid = coreDeviceUuid,
            lastPollAtLocal = IsoTime.now()
        )
    }

    /**
     * Produces the permanent DeviceCredential once CORE reports the activation as claimed, tying
     * it to the Device recorded during activation.
     */
    fun credentialFromClaim(
        body: JSONObject,
        activationRecord: ActivationRecord,
        identity: InstallationIdentity
    ): DeviceCredential {
        require(body.optBoolean("success", false)) {
            "CORE returned an unsuccessful claimed activation document."
        }

        val activation = body.optJSONObject("activation")
            ?: error("Claim response is missing activation.")

        // This is checked before the device, player and credential objects are read, so a
        // still-pending activation fails here first.
        require(activation.optString("status") == "claimed") {
            "Activation is not claimed."
        }

        val device = body.optJSONObject("device")
            ?: error("Claim response is missing Device identity.")
        val player = body.optJSONObject("player")
            ?: error("Claim response is missing Player identity.")
        val credentialJson = body.optJSONObject("credential")
            ?: error("Claim response is missing Device credential.")

        val token = credentialJson.requiredString("token")

        require(token.startsWith("wtv_dv_")) {
            "Permanent Device credential has an invalid format."
        }

        // One timestamp is shared, so claimedAtLocal and storedAtLocal are identical in a new
        // credential.
        val now = IsoTime.now()

        // Scheme defaults to Bearer and the header name to X-WTV-Device-ID when absent. A missing
        // activation_uuid falls back to the one from the local activation record.
        val credential = DeviceCredential(
            scheme = credentialJson.optString("scheme", "Bearer"),
            token = token,
            deviceHeader = credentialJson.optString(
                "device_header",
                "X-WTV-Device-ID"
            ),
            coreDeviceUuid = device.requiredString("device_uuid"),
            playerUuid = player.requiredString("player_uuid"),
            playerCode = player.requiredString("player_code"),
            sourceActivationUuid = activation.optString(
                "activation_uuid",
                activationRecord.activationUuid
            ),
            installationUuid = identity.installationUuid,
            coreBaseUrl = AppConfig.coreBaseUrl,
            claimedAtLocal = now,
            storedAtLocal = now
        )

        // This runs after construction. On a mismatch the built credential is dropped and an
        // exception is thrown instead.
        require(credential.coreDeviceUuid == activationRecord.coreDeviceUuid) {
            "Claimed Device does not match activation Device."
        }

        return credential
    }

    /**
     * Validates a Player Config response against the stored credential and normalises its
     * entitlement fields, so schema 1 and schema 2 configs come out in the same shape.
     */
    fun playerConfig(
        body: JSONObject,
        credential: DeviceCredential
    ): PlayerConfig {
        require(body.optBoolean("success", false)) {
            "CORE returned an unsuccessful Player Config document."
        }

        val config = body.optJSONObject("config")
            ?: error("Player Config response is missing config.")

        // A missing or non-numeric version reads as 0 and is then judged by the same range check.
        val schemaVersion = config.optInt("config_schema_version", 0)

        require(schemaVersion in AppConfig.CONFIG_SCHEMA_MIN_VERSION..AppConfig.CONFIG_SCHEMA_MAX_VERSION) {
            "Unsupported Player Config schema $schemaVersion; supported 1-2."
        }

        val player = config.optJSONObject("player")
            ?: error("Player Config is missing player.")
        val device = config.optJSONObject("device")
            ?: error("Player Config is missing device.")
        val assignment = config.optJSONObject("assignment")
            ?: error("Player Config is missing assignment.")
        val polling = config.optJSONObject("polling")
            ?: error("Player Config is missing polling.")

        val playerUuid = player.requiredString("player_uuid")
        val playerCode = player.requiredString("player_code")
        val deviceUuid = device.requiredString("device_uuid")

        // The value is lowercased before matching, so an uppercase hex digest is accepted and
        // stored in lowercase.
        val configRevision = config.requiredString("config_revision")
            .lowercase(Locale.ROOT)

        require(configRevision.matches(Regex("^[a-f0-9]{64}$"))) {
            "Config revision must be a 64-character SHA-256 hash."
        }

        require(playerUuid == credential.playerUuid) {
            "Player Config Player UUID does not match local credential."
        }

        require(deviceUuid == credential.coreDeviceUuid) {
            "Player Config Device UUID does not match local credential."
        }

        // An absent or JSON null slideshow_id means no slideshow is assigned. Any other value must
        // read as a positive long, so 0, a negative number or a non-numeric string all fail.
        val slideshowId = when {
            assignment.isNull("slideshow_id") || !assignment.has("slideshow_id") -> null
            else -> {
                val value = assignment.optLong("slideshow_id", 0L)
                require(value > 0L) {
                    "slideshow_id must be null or greater than zero."
                }
                value
            }
        }

        // Schema 2 and above make the entitlement object mandatory. For older schemas it is
        // ignored even if present.
        val entitlement = if (schemaVersion >= 2) {
            config.optJSONObject("entitlement")
                ?: error("Player Config schema 2 is missing entitlement.")
        } else {
            null
        }

        // The status is trimmed and lowercased, so " Licensed " compares as "licensed". A schema 1
        // config or a blank status becomes legacy_compatible.
        val entitlementStatus = entitlement
            ?.optString("status", "")
            ?.trim()
            ?.lowercase(Locale.ROOT)
            .orEmpty()
            .ifBlank { "legacy_compatible" }

        // Normalised like the status, with legacy as the default for schema 1 or a blank value.
        val slotType = entitlement
            ?.optString("slot_type", "")
            ?.trim()
            ?.lowercase(Locale.ROOT)
            .orEmpty()
            .ifBlank { "legacy" }

        // Mode is trimmed but keeps its letter case. The blank default depends on the schema:
        // core_3_1 for version 2 and above, config_schema_1_compat otherwise.
        val mode = entitlement
            ?.optString("mode", "")
            ?.trim()
            .orEmpty()
            .ifBlank {
                if (schemaVersion >= 2) {
                    "core_3_1"
                } else {
                    "config_schema_1_compat"
                }
            }

        // No entitlement, or a missing or null valid_until, yields an empty string, which the
        // checks below treat as having no end date.
        val validUntil = if (
            entitlement != null
            && !entitlement.isNull("valid_until")
            && entitlement.has("valid_until")
        ) {
            entitlement.optString("valid_until", "").trim()
        } else {
            ""
        }

        // The date format is judged by PlayerEntitlementClock, so this parser and the entitlement
        // clock accept the same dates.
        require(
            validUntil.isBlank() ||
                PlayerEntitlementClock.isValidIsoDate(validUntil)
        ) {
            "entitlement.valid_until must be null or a valid YYYY-MM-DD date."
        }

        // Only a licensed entitlement under schema 2 and above must carry an end date; other
        // statuses may leave it empty.
        if (
            schemaVersion >= 2 &&
            entitlementStatus == "licensed"
        ) {
            require(validUntil.isNotBlank()) {
                "Licensed Player Config must include entitlement.valid_until."
            }
        }

        // roomLabel defaults to empty and enabled to false when absent. The config interval is
        // floored at 30 seconds, so 10 becomes 30, and the status interval is floored at
        // AppConfig's runtime minimum. rawJson keeps only the inner config object, not the whole
        // response.
        return PlayerConfig(
            schemaVersion = schemaVersion,
            configRevision = configRevision,
            playerUuid = playerUuid,
            playerCode = playerCode,
            roomLabel = player.optString("room_label", ""),
            enabled = player.optBoolean("enabled", false),
            deviceUuid = deviceUuid,
            platform = device.optString("platform", "unknown"),
            slideshowId = slideshowId,
            entitlementStatus = entitlementStatus,
            entitlementSlotType = slotType,
            entitlementMode = mode,
            entitlementValidUntil = validUntil,
            configIntervalSeconds = polling
                .optLong("config_interval_seconds", AppConfig.DEFAULT_CONFIG_POLL_SECONDS)
                .coerceAtLeast(30L),
            statusIntervalSeconds = polling
                .optLong("status_interval_seconds", AppConfig.CORE_RUNTIME_DEFAULT_STATUS_SECONDS)
                .coerceAtLeast(AppConfig.CORE_RUNTIME_MIN_STATUS_SECONDS),
            rawJson = config.toString()
        )
    }

    /**
     * Parses a manifest object directly, with no success wrapper, and checks it against the
     * credential's Player UUID. Assets are read before slides so that slides and background audio
     * can be resolved against them by asset_id.
     */
    fun playerManifest(
        source: JSONObject,
        credential: DeviceCredential
    ): PlayerManifest {
        val schemaVersion = source.optInt("schema_version", 0)

        require(schemaVersion in AppConfig.MANIFEST_SCHEMA_MIN_VERSION..AppConfig.MANIFEST_SCHEMA_MAX_VERSION) {
            "Unsupported Player Manifest schema $schemaVersion; supported range is 1-2."
        }

        val manifestVersion = source.requiredSha256("manifest_version")
        val playerUuid = source.requiredString("player_uuid")

        require(playerUuid == credential.playerUuid) {
            "CORE Player Manifest does not match the locally assigned Player UUID."
        }

        val slideshow = source.optJSONObject("slideshow")
            ?: error("Manifest is missing slideshow.")

        val canvas = slideshow.optJSONObject("canvas")
            ?: error("Manifest slideshow is missing canvas.")

        // Here slideshow_id is mandatory and positive, unlike playerConfig, where it may be null.
        val slideshowId = slideshow.optLong("slideshow_id", 0L)

        require(slideshowId > 0L) {
            "Manifest slideshow_id must be greater than zero."
        }

        val width = canvas.positiveInt("width")
        val height = canvas.positiveInt("height")

        val assetsSource = source.optJSONObject("assets")
            ?: error("Manifest assets must be an object.")

        // The assets list becomes the result, while assetsById serves lookups for slides and
        // background audio. Object keys are unique, so each asset_id appears only once.
        val assets = mutableListOf<ManifestAsset>()
        val assetsById = mutableMapOf<String, ManifestAsset>()
        val assetKeys = assetsSource.keys()

        while (assetKeys.hasNext()) {
            val key = assetKeys.next()
            val item = assetsSource.optJSONObject(key)
                ?: error("Asset $key must be an object.")

            val assetId = item.requiredString("asset_id")

            // Each entry is keyed by its own asset_id, so lookups by the map key and by the field
            // agree.
            require(assetId == key) {
                "Asset map key does not match asset_id for $assetId."
            }

            val mediaType = item.requiredString("media_type")

            require(mediaType in setOf("image", "video", "audio")) {
                "Unsupported asset media_type: $mediaType."
            }

            // size_bytes must be positive, and sha256 must be a 64-character hex digest, which is
            // stored lowercased.
            val asset = ManifestAsset(
                assetId = assetId,
                url = item.requiredString("url"),
                filename = item.requiredString("filename"),
                mediaType = mediaType,
                mimeType = item.requiredString("mime_type"),
                sizeBytes = item.positiveLong("size_bytes"),
                sha256 = item.requiredSha256("sha256")
            )

            assets += asset
            assetsById[assetId] = asset
        }

        val slidesSource = source.optJSONArray("slides")
            ?: error("Manifest slides must be an array.")

        val slides = mutableListOf<ManifestSlide>()

        // Slides keep the array order; position is only recorded and is not used for sorting here.
        for (index in 0 until slidesSource.length()) {
            val item = slidesSource.optJSONObject(index)
                ?: error("Slide $index must be an object.")

            val slideType = item.requiredString("type")

            require(slideType in setOf("image", "video", "html")) {
                "Unsupported slide type: $slideType."
            }

            val durationMode = item.requiredString("duration_mode")
            // duration_mode only needs to be non-blank; its value is not checked against any set.
            val durationMs = item.positiveLong("duration_ms")

            // HTML slides need no asset. html_url falls back to url and html_content falls back to
            // html, and at least one of the two results must be non-blank.
            if (slideType == "html") {
                val htmlUrl = item.optString("html_url")
                    .ifBlank { item.optString("url") }

                val htmlContent = item.optString("html_content")
                    .ifBlank { item.optString("html") }

                require(htmlUrl.isNotBlank() || htmlContent.isNotBlank()) {
                    "HTML slide must contain html_url/url or html_content/html."
                }

                // A position field that is absent or non-numeric falls back to the array index.
                // For example, the third slide with no position gets 2. slide_id defaults to 0
                // when absent.
                slides += ManifestSlide(
                    slideId = item.optLong("slide_id", 0L),
                    position = if (item.has("position")) {
                        item.optInt("position", index)
                    } else {
                        index
                    },
                    type = slideType,
                    durationMode = durationMode,
                    durationMs = durationMs,
                    htmlUrl = htmlUrl,
                    htmlContent = htmlContent,
                    htmlKey = item.optString("html_key"),
                    htmlLabel = item.optString("html_label"),
                    htmlBaseUrl = item.optString("html_base_url"),
                    provider = item.optString("provider"),
                    validFrom = item.optString("valid_from"),
                    validUntil = item.optString("valid_until")
                )
            } else {
                // Image and video slides must reference an already parsed asset whose media type
                // equals the slide type, so an image slide cannot point at a video or audio asset.
                val assetId = item.requiredString("asset_id")
                val asset = assetsById[assetId]
                    ?: error(
                        "Slide references unknown asset $assetId."
                    )

                require(asset.mediaType == slideType) {
                    "Slide type does not match Asset media type for $assetId."
                }

                // loop and useMediaAudio are forced to false for image slides even if the JSON
                // sets them.
                slides += ManifestSlide(
                    slideId = item.optLong("slide_id", 0L),
                    position = if (item.has("position")) {
                        item.optInt("position", index)
                    } else {
                        index
                    },
                    type = slideType,
                    durationMode = durationMode,
                    durationMs = durationMs,
                    assetId = assetId,
                    loop = slideType == "video" && item.optBoolean("loop", false),
                    useMediaAudio = slideType == "video" &&
                        item.optBoolean("use_media_audio", false)
                )
            }
        }

        val playback = source.optJSONObject("playback")
            ?: error("Manifest is missing playback.")

        // Background audio is optional: an absent key or null gives null, but any value that is
        // not an object fails.
        val backgroundAudio = if (
            playback.has("background_audio") &&
            !playback.isNull("background_audio")
        ) {
            val item = playback.optJSONObject("background_audio")
                ?: error("Background audio must be an object or null.")

            val assetId = item.requiredString("asset_id")
            val asset = assetsById[assetId]

            // Because of the ?. lookup, an unknown asset_id compares null with audio and fails the
            // same way as a non-audio asset.
            require(asset?.mediaType == "audio") {
                "Background audio references an invalid audio Asset."
            }

            ManifestBackgroundAudio(
                assetId = assetId,
                loop = item.optBoolean("loop", false)
            )
        } else {
            null
        }

        // Unlike playerConfig, rawJson here stores the whole source object.
        return PlayerManifest(
            manifestVersion = manifestVersion,
            schemaVersion = schemaVersion,
            playerUuid = playerUuid,
            slideshowId = slideshowId,
            canvasWidth = width,
            canvasHeight = height,
            backgroundAudio = backgroundAudio,
            assets = assets,
            slides = slides,
            rawJson = source.toString()
        )
    }

    // Blank values count as missing.
    private fun JSONObject.requiredString(name: String): String {
        // optString returns an empty string for an absent key, so an absent field and blank text
        // fail with the same message naming the field.
        return optString(name)
            .takeIf { it.isNotBlank() }
            ?: error("Missing required field: $name")
    }

    /**
     * Shared by manifest_version and asset digests. Uppercase input passes and is returned
     * lowercased.
     */
    private fun JSONObject.requiredSha256(name: String): String {
        val value = requiredString(name).lowercase(Locale.ROOT)

        require(value.matches(Regex("^[a-f0-9]{64}$"))) {
            "$name must contain a 64-character SHA-256 hash."
        }

        return value
    }

    /**
     * A missing or non-numeric field reads as 0 and fails, so the message does not tell an absent
     * value from a zero.
     */
    private fun JSONObject.positiveLong(name: String): Long {
        return optLong(name, 0L).also { value ->
            require(value > 0L) {
                "$name must be greater than zero."
            }
        }
    }

    /**
     * Used for canvas width and height. As with positiveLong, an absent field and zero fail alike.
     */
    private fun JSONObject.positiveInt(name: String): Int {
        return optInt(name, 0).also { value ->
            require(value > 0) {
                "$name must be greater than zero."
            }
        }
    }
}
