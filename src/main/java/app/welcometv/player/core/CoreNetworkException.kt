/*
 * Exception that requires a non-null message and optionally wraps an underlying cause.
 */
package app.welcometv.player.core

class CoreNetworkException(
    override val message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
