/*
 * Immutable status record for the player: the playback state, active and pending manifest
 * versions, the current slide and its timing, skip and failure counters, and nested audio and HTML
 * runtime snapshots.
 */
package app.welcometv.player.playback

import app.welcometv.player.playback.audio.AudioSnapshot
import app.welcometv.player.playback.html.HtmlRuntimeSnapshot

/**
 * Every field has a default, so PlaybackSnapshot() describes an idle player with no slide chosen
 * (slideIndex -1, slideCount 0), empty strings and zero counters. Fields are val, so a changed
 * status needs a new instance, for example through copy().
 */
data class PlaybackSnapshot(
    val state: PlaybackState = PlaybackState.IDLE,
    val manifestVersion: String = "",
    val pendingManifestVersion: String = "",
    val slideIndex: Int = -1,
    val slideCount: Int = 0,
    val currentType: String = "",
    val currentFilename: String = "",
    val currentSlideId: Long = 0L,
    val durationMs: Long = 0L,
    val elapsedMs: Long = 0L,
    val durationMode: String = "",
    val videoLoop: Boolean = false,
    val mediaAudioRequested: Boolean = false,
    val loopCount: Long = 0L,
    val htmlSlidesAvailable: Int = 0,
    val htmlSlidesSkipped: Int = 0,
    val invalidMediaSkipped: Int = 0,
    val consecutiveFailures: Int = 0,
    val audio: AudioSnapshot = AudioSnapshot(),
    val html: HtmlRuntimeSnapshot = HtmlRuntimeSnapshot(),
    val message: String = "Waiting for an active local manifest.",
    val lastError: String = "",
)
