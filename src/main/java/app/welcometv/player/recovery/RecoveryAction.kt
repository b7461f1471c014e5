/*
 * Lists the kinds of recovery step that can be reported, each carrying a fixed lowercase string in
 * wireValue.
 */
package app.welcometv.player.recovery

enum class RecoveryAction(val wireValue: String) {
    NONE("none"),
    STARTUP_SANITIZE("startup_sanitize"),
    CACHE_AUDIT("cache_audit"),
    STORAGE_CLEANUP("storage_cleanup"),
    PLAYBACK_RESTART("playback_restart"),
    MANIFEST_ROLLBACK("manifest_rollback"),
    WEBVIEW_PROCESS_RESTART("webview_process_restart"),
    MEMORY_TRIM("memory_trim")
}
