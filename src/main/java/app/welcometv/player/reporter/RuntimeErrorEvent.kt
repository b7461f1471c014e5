/*
 * Holds one runtime error; code, message and occurredAt must be given, the rest default.
 */
package app.welcometv.player.reporter

data class RuntimeErrorEvent(
    val code: String,
    val severity: String = "error",
    val recoverable: Boolean = true,
    val message: String,
    val occurredAt: String,
    val context: Map<String, Any?> = emptyMap(),
)
