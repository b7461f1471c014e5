/*
 * Immutable record of one slide's fields, where only the first five must be passed and the rest
 * default to empty strings or false.
 */
package app.welcometv.player.core

/**
 * As a data class, equals, hashCode and copy cover all sixteen properties, so copy can replace
 * single fields.
 */
data class ManifestSlide(
    val slideId: Long,
    val position: Int,
    val type: String,
    val durationMode: String,
    val durationMs: Long,
    val assetId: String = "",
    val loop: Boolean = false,
    val useMediaAudio: Boolean = false,
    val htmlUrl: String = "",
    val htmlContent: String = "",
    val htmlKey: String = "",
    val htmlLabel: String = "",
    val htmlBaseUrl: String = "",
    val provider: String = "",
    val validFrom: String = "",
    val validUntil: String = ""
)
