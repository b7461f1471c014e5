/*
 * Gathers the player's fixed settings: protocol and schema versions, server endpoint paths, cache
 * directory names, timeouts, intervals and storage limits. The const values are inlined at each
 * use, while the val getters read BuildConfig or system properties on every access. Durations
 * carry their unit in the name and mix milliseconds with seconds.
 */
package app.welcometv.player.config

import app.welcometv.player.BuildConfig

object AppConfig {
    const val REQUEST_TIMEOUT_MS: Int = 12_000
    const val ASSET_DOWNLOAD_TIMEOUT_MS: Int = 120_000
    /**
     * PLAYER_PROTOCOL is a separate literal from PROTOCOL_NAME and PROTOCOL_VERSION, so a version
     * change must be made in both places to keep them matching.
     */
    const val PLAYER_PROTOCOL: String = "WTV Player Protocol V2"
    const val PROTOCOL_NAME: String = "WTV Player Protocol"
    const val PROTOCOL_VERSION: Int = 2
    /**
     * The current config schema version, 2, equals the max bound declared below and exceeds the
     * min of 1; the manifest bounds use the same 1 and 2.
     */
    const val CONFIG_SCHEMA_VERSION: Int = 2
    const val CONFIG_SCHEMA_MIN_VERSION: Int = 1
    const val CONFIG_SCHEMA_MAX_VERSION: Int = 2
    const val MANIFEST_SCHEMA_MIN_VERSION: Int = 1
    const val MANIFEST_SCHEMA_MAX_VERSION: Int = 2
    const val ACTIVATION_ENDPOINT: String = "/player/activation"
    const val PLAYER_CONFIG_ENDPOINT: String = "/player/config"
    const val PLAYER_CAPABILITIES_ENDPOINT: String = "/player/capabilities"
    const val PLAYER_MANIFEST_ENDPOINT: String = "/player/manifest"
    const val PLAYER_STATUS_ENDPOINT: String = "/player/status"
    const val PLAYER_ERRORS_ENDPOINT: String = "/player/errors"

    val appVersion: String
        get() = BuildConfig.VERSION_NAME
    val buildLabel: String
        get() = BuildConfig.WTV_BUILD_LABEL
    val buildChannel: String
        get() = BuildConfig.WTV_BUILD_CHANNEL
    val releaseSigned: Boolean
        get() = BuildConfig.WTV_RELEASE_SIGNED
    val boxModeAvailable: Boolean
        get() = BuildConfig.WTV_BOX_MODE_AVAILABLE
    val serviceMenuEnabled: Boolean
        get() = BuildConfig.WTV_SERVICE_MENU_ENABLED
    val serviceActionsEnabled: Boolean
        get() = BuildConfig.WTV_SERVICE_ACTIONS

    const val PLATFORM: String = "android"
    const val CACHE_ROOT_DIR: String = ""
    const val CACHE_ASSET_DIR: String = "assets"
    const val CACHE_HTML_DIR: String = "html"
    const val CACHE_TEMP_DIR: String = "temp"
    const val HTML_DOCUMENT_TIMEOUT_MS: Int = 8_000
    const val HTML_RESOURCE_TIMEOUT_MS: Int = 8_000
    /**
     * 12 MiB, that is 12 × 1024 × 1024 = 12,582,912 bytes, kept as Long by the 12L factors.
     */
    const val HTML_MAX_RESOURCE_BYTES: Long = 12L * 1024L * 1024L
    const val HTML_PRESENTATION_WIDTH: Int = 1920
    const val HTML_PRESENTATION_HEIGHT: Int = 1080
    const val HTML_RENDER_READY_GRACE_MS: Long = 900L
    const val HTML_RESOURCE_MAX_AGE_SECONDS: Long = 300L
    const val KIOSK_RELAUNCH_DELAY_MS: Long = 1_200L
    const val KIOSK_EXTERNAL_NAVIGATION_GRACE_MS: Long = 60_000L
    const val PLAYBACK_MEDIA_LOAD_TIMEOUT_MS: Long = 20_000L
    const val PLAYBACK_TRANSITION_MS: Long = 600L
    const val PLAYBACK_FAILURE_SKIP_MS: Long = 1_200L
    const val RECOVERY_WATCHDOG_INTERVAL_MS: Long = 5_000L
    const val RECOVERY_WATCHDOG_GRACE_MS: Long = 12_000L
    const val RECOVERY_LOADING_GRACE_MS: Long = 15_000L
    const val RECOVERY_MAX_PLAYBACK_RESTARTS: Int = 3
    /**
     * 10 × 60 × 1,000 = 600,000 ms, ten minutes; the L suffixes keep the products in Long
     * arithmetic.
     */
    const val RECOVERY_RESTART_WINDOW_MS: Long = 10L * 60L * 1_000L
    const val RECOVERY_STARTUP_AUDIT_DELAY_MS: Long = 20_000L
    /**
     * 6 hours = 21,600,000 ms; the next two lines give 1 hour = 3,600,000 ms and 10 minutes =
     * 600,000 ms.
     */
    const val RECOVERY_CACHE_AUDIT_INTERVAL_MS: Long = 6L * 60L * 60L * 1_000L
    const val RECOVERY_TEMP_MAX_AGE_MS: Long = 60L * 60L * 1_000L
    const val RECOVERY_ORPHAN_FILE_MIN_AGE_MS: Long = 10L * 60L * 1_000L
    /**
     * 256 MiB = 268,435,456 bytes as the minimum free space, below the 512 MiB = 536,870,912 byte
     * target on the next line.
     */
    const val RECOVERY_STORAGE_MIN_FREE_BYTES: Long = 256L * 1024L * 1024L
    const val RECOVERY_STORAGE_TARGET_FREE_BYTES: Long = 512L * 1024L * 1024L
    const val RECOVERY_STORAGE_CHECK_INTERVAL_MS: Long = 60_000L
    const val MEDIA_AUDIO_VOLUME: Float = 1.0f
    const val BACKGROUND_AUDIO_VOLUME: Float = 1.0f

    const val DEFAULT_ACTIVATION_POLL_SECONDS: Long = 5L
    const val MAX_ACTIVATION_BACKOFF_SECONDS: Long = 30L
    const val ACTIVATION_REUSE_SAFETY_SECONDS: Long = 30L
    const val DEFAULT_CONFIG_POLL_SECONDS: Long = 300L
    const val DEFAULT_MANIFEST_RETRY_SECONDS: Long = 15L
    const val MAX_MANIFEST_RETRY_SECONDS: Long = 60L

    const val CORE_REST_PREFIX: String = ""
    const val CORE_ERROR_DEDUPE_SECONDS: Long = 60L
    const val CORE_ERROR_QUEUE_MAX: Int = 20
    const val CORE_RUNTIME_MIN_STATUS_SECONDS: Long = 10L
    const val CORE_RUNTIME_MAX_STATUS_SECONDS: Long = 300L
    /**
     * The default of 30 seconds lies between the 10 and 300 second bounds on the two lines above.
     */
    const val CORE_RUNTIME_DEFAULT_STATUS_SECONDS: Long = 30L
    const val CORE_RUNTIME_RETRY_BASE_SECONDS: Long = 10L
    const val CORE_RUNTIME_RETRY_MAX_SECONDS: Long = 60L

    const val STATUS_REPORTER_VERSION: String = "2.0.0"
    const val STATUS_REPORTER_ENDPOINT: String = "/api/player-status"
    const val STATUS_REPORTER_INTERVAL_SECONDS: Long = 10L
    const val STATUS_REPORTER_REQUEST_TIMEOUT_MS: Int = 15_000
    const val STATUS_REPORTER_MAX_IMMEDIATE_RETRIES: Int = 3
    const val STATUS_REPORTER_RETRY_BACKOFF_MS: Long = 600L

    // The system properties wtv.coreBaseUrl and wtv.reporterBaseUrl point a host run at other servers.
    val coreBaseUrl: String
        get() = System.getProperty("wtv.coreBaseUrl", BuildConfig.CORE_BASE_URL).trimEnd('/')

    /**
     * As with coreBaseUrl, trimEnd drops every trailing slash, so a path beginning with '/', like
     * the endpoint constants, appends without doubling it.
     */
    val reporterBaseUrl: String
        get() = System.getProperty("wtv.reporterBaseUrl", BuildConfig.REPORTER_BASE_URL).trimEnd('/')

    /**
     * Only surrounding whitespace is trimmed; the token comes from BuildConfig alone, with no
     * system-property override.
     */
    val reporterApiToken: String
        get() = BuildConfig.REPORTER_API_TOKEN.trim()
}
