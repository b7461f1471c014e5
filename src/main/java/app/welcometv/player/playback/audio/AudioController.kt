/*
 * Decides whether the background track, the current video's own sound or nothing may be heard, and
 * keeps Android audio focus in step with that choice. configure sets the track, activateSlide and
 * onMediaFailure pick a desired mode, and onForeground, onForegroundWaiting and onBackground
 * report whether the app is shown. applyDesiredMode turns the desired mode into renderer and focus
 * calls, but only while in the foreground. Focus changes and renderer end and error events are
 * posted to the main looper, so they run on the same thread as the other state changes. Most
 * changes end by pushing a fresh AudioSnapshot to onSnapshot; after release the state-changing
 * methods return early.
 */
package app.welcometv.player.playback.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.welcometv.player.playback.PlaybackAudioItem
import app.welcometv.player.playback.PlaybackItem
import app.welcometv.player.playback.VideoRenderer

class AudioController(
    context: Context,
    private val videoRenderer: VideoRenderer,
    private val onSnapshot: (AudioSnapshot) -> Unit = {},
) {
    private val appContext = context.applicationContext
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val main = Handler(Looper.getMainLooper())
    // The renderer's callbacks are posted to the main looper rather than handled inside the
    // renderer's own callback.
    private val backgroundRenderer = BackgroundAudioRenderer(
        context = appContext,
        onError = { message -> main.post { onBackgroundError(message) } },
        onEnded = { main.post { onBackgroundEnded() } },
    )

    private var foreground = false
    private var released = false
    private var backgroundItem: PlaybackAudioItem? = null
    private var desiredMode = AudioMode.SILENT
    // Holds one of "none", "granted", "denied" or "lost"; while it is "none", abandonFocus skips
    // the system call.
    private var focusState = "none"
    private var focusRequest: AudioFocusRequest? = null
    // Reported in snapshots: configure replaces it with the given warning, and stop clears it.
    private var lastError = ""

    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        main.post { handleFocusChange(change) }
    }

    fun configure(item: PlaybackAudioItem?, warning: String = "", forceRestart: Boolean = false) {
        if (released) return
        backgroundItem = item
        lastError = warning
        backgroundRenderer.configure(item, forceRestart)
        // A BACKGROUND mode cannot be honoured without a track, so it drops to SILENT, while
        // VIDEO_AUDIO is kept.
        if (item == null && desiredMode == AudioMode.BACKGROUND) desiredMode = AudioMode.SILENT
        applyDesiredMode()
    }

    fun activateSlide(item: PlaybackItem) {
        if (released) return
        // Example: a video slide with useMediaAudio gets VIDEO_AUDIO even when a playable track is
        // set, and an image slide with a playable track gets BACKGROUND.
        desiredMode =
            when {
                item.type == "video" && item.useMediaAudio -> AudioMode.VIDEO_AUDIO
                backgroundItem != null && backgroundRenderer.canPlay() -> AudioMode.BACKGROUND
                else -> AudioMode.SILENT
            }
        applyDesiredMode()
    }

    fun onMediaFailure() {
        if (released) return
        // The video is muted first, and the background track takes over only if it can still play.
        videoRenderer.setAudible(false)
        desiredMode = if (backgroundItem != null && backgroundRenderer.canPlay()) {
            AudioMode.BACKGROUND
        } else {
            AudioMode.SILENT
        }
        applyDesiredMode()
    }

    fun onForeground(currentItem: PlaybackItem?) {
        if (released) return
        foreground = true
        // With no current item the previous desiredMode is kept, so the app resumes whatever was
        // chosen before it left the foreground.
        if (currentItem != null) {
            desiredMode =
                when {
                    currentItem.type == "video" && currentItem.useMediaAudio -> AudioMode.VIDEO_AUDIO
                    backgroundItem != null && backgroundRenderer.canPlay() -> AudioMode.BACKGROUND
                    else -> AudioMode.SILENT
                }
        }
        applyDesiredMode()
    }

    // Silences everything but leaves desiredMode alone, so a later activateSlide or onForeground
    // can restore sound.
    fun onForegroundWaiting() {
        if (released) return
        foreground = true
        backgroundRenderer.pause()
        videoRenderer.setAudible(false)
        abandonFocus()
        publish()
    }

    // desiredMode is kept, so snapshots report PAUSED until onForeground applies it again.
    fun onBackground() {
        if (released) return
        foreground = false
        backgroundRenderer.pause()
        videoRenderer.setAudible(false)
        abandonFocus()
        publish()
    }

    // Unlike onBackground, this resets the mode and drops the track, so nothing resumes until
    // configure is called again.
    fun stop() {
        if (released) return
        desiredMode = AudioMode.SILENT
        backgroundRenderer.clear()
        backgroundItem = null
        videoRenderer.setAudible(false)
        abandonFocus()
        lastError = ""
        publish()
    }

    fun currentSnapshot(): AudioSnapshot = snapshotValue()

    // Publishes no final snapshot, and the renderer cannot be used after it is released.
    fun release() {
        if (released) return
        released = true
        foreground = false
        videoRenderer.setAudible(false)
        abandonFocus()
        backgroundRenderer.release()
    }

    private fun applyDesiredMode() {
        if (released) return
        // Out of the foreground both sources are muted while desiredMode is kept for the next
        // onForeground.
        if (!foreground) {
            backgroundRenderer.pause()
            videoRenderer.setAudible(false)
            publish()
            return
        }
        when (desiredMode) {
            AudioMode.SILENT -> {
                backgroundRenderer.pause()
                videoRenderer.setAudible(false)
                abandonFocus()
            }
            AudioMode.BACKGROUND -> {
                videoRenderer.setAudible(false)
                // If focus is denied the track stays paused, and ensureFocus has already set
                // lastError.
                if (ensureFocus()) backgroundRenderer.play() else backgroundRenderer.pause()
            }
            AudioMode.VIDEO_AUDIO -> {
                backgroundRenderer.pause()
                // The video's sound is on only when focus is granted.
                videoRenderer.setAudible(ensureFocus())
            }
            // PAUSED only appears in snapshots; no method here assigns it as the desired mode, so
            // this branch just publishes.
            AudioMode.PAUSED -> {}
        }
        publish()
    }

    private fun ensureFocus(): Boolean {
        // Only an already granted state skips the request, so "lost" or "denied" asks the system
        // again.
        if (focusState == "granted") return true
        val result =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The request is built once and cached, so abandonFocus releases the same object
                // that was requested.
                val request =
                    focusRequest
                        ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(
                                AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build(),
                            )
                            .setOnAudioFocusChangeListener(focusListener)
                            .build()
                            .also { focusRequest = it }
                audioManager.requestAudioFocus(request)
            } else {
                @Suppress("DEPRECATION")
                audioManager.requestAudioFocus(
                    focusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN,
                )
            }
        // Any result other than granted, such as a failed request, counts as denied.
        focusState = if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) "granted" else "denied"
        if (focusState == "denied") {
            lastError = "Android audio focus request was denied."
        } else if (lastError == "Android audio focus request was denied.") {
            lastError = ""
        }
        return focusState == "granted"
    }

    private fun abandonFocus() {
        if (focusState == "none") return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest?.let(audioManager::abandonAudioFocusRequest)
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(focusListener)
        }
        focusState = "none"
    }

    // Every kind of loss, including transient and duckable, mutes both sources but keeps
    // desiredMode, so a later gain calls applyDesiredMode again; other change values are ignored.
    private fun handleFocusChange(change: Int) {
        if (released) return
        when (change) {
            AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
            -> {
                focusState = "lost"
                backgroundRenderer.pause()
                videoRenderer.setAudible(false)
                publish()
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                focusState = "granted"
                applyDesiredMode()
            }
        }
    }

    // backgroundItem is kept, so snapshots still name the finished track, while canPlay stays
    // false until the track is loaded again.
    private fun onBackgroundEnded() {
        if (released) return
        if (desiredMode == AudioMode.BACKGROUND) {
            desiredMode = AudioMode.SILENT
            abandonFocus()
        }
        publish()
    }

    private fun onBackgroundError(message: String) {
        if (released) return
        lastError = "Background audio: $message"
        backgroundRenderer.pause()
        // Dropping the item stops later slides from choosing BACKGROUND until configure is called
        // again.
        backgroundItem = null
        if (desiredMode == AudioMode.BACKGROUND) {
            desiredMode = AudioMode.SILENT
            abandonFocus()
        }
        publish()
    }

    private fun snapshotValue(): AudioSnapshot {
        // Audio that should play but is held back (app in background or focus lost) reports as paused.
        val effectiveMode =
            when {
                // Example: desiredMode BACKGROUND in the background reports PAUSED; SILENT always
                // reports SILENT.
                !foreground && desiredMode != AudioMode.SILENT -> AudioMode.PAUSED
                focusState == "lost" && desiredMode != AudioMode.SILENT -> AudioMode.PAUSED
                else -> desiredMode
            }
        return AudioSnapshot(
            mode = effectiveMode,
            desiredMode = desiredMode,
            backgroundFilename = backgroundItem?.filename.orEmpty(),
            backgroundLoop = backgroundItem?.loop == true,
            backgroundPlaying = backgroundRenderer.isPlaying(),
            backgroundPositionMs = backgroundRenderer.positionMs(),
            backgroundDurationMs = backgroundRenderer.durationMs(),
            videoAudible = videoRenderer.isAudible(),
            focusState = focusState,
            lastError = lastError,
        )
    }

    private fun publish() = onSnapshot(snapshotValue())
}
