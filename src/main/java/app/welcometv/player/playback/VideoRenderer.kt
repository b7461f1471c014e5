/*
 * Plays one local video file per item through a single ExoPlayer bound to the given PlayerView.
 * Each prepare call stores a generation number and a listener, and every callback passes that
 * generation, which lets callers match events to the item that produced them. Playback starts
 * muted, and setAudible switches the volume between AppConfig.MEDIA_AUDIO_VOLUME and 0. stop
 * detaches the listener but keeps the player for the next prepare, while release frees the player.
 */
package app.welcometv.player.playback

import android.content.Context
import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import app.welcometv.player.config.AppConfig

class VideoRenderer(context: Context, playerView: PlayerView) {
    interface Listener {
        fun onFirstFrame(generation: Long)
        fun onError(generation: Long, message: String)
    }

    private val player: ExoPlayer = ExoPlayer.Builder(context.applicationContext)
        .build()
    private var listener: Listener? = null
    private var generation = 0L
    private var audible = false
    private var firstFrameDelivered = false

    init {
        playerView.player = player
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(),
            false
        )
        player.volume = 0f
        player.addListener(object : Player.Listener {
            override fun onRenderedFirstFrame() {
                // Reports the first rendered frame once per prepare, even when REPEAT_MODE_ONE
                // replays the video.
                if (!firstFrameDelivered) {
                    firstFrameDelivered = true
                    listener?.onFirstFrame(generation)
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // Errors are not deduplicated: each one is passed on with the generation that is
                // current at that moment.
                listener?.onError(generation, error.message ?: "Media3 video playback failed.")
            }
        })
    }

    fun prepare(item: PlaybackItem, generation: Long, shouldPlay: Boolean, listener: Listener) {
        this.listener = listener
        this.generation = generation
        audible = false
        // Reset here so the new item's first frame is reported.
        firstFrameDelivered = false
        player.volume = 0f
        player.repeatMode = if (item.loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        // Throws IllegalArgumentException when the item has no file, after the listener and
        // generation have already been replaced.
        val file = requireNotNull(item.file) { "Video item has no local file." }
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
        player.prepare()
        player.playWhenReady = shouldPlay
    }

    fun setAudible(value: Boolean) {
        audible = value
        player.volume = if (value) AppConfig.MEDIA_AUDIO_VOLUME else 0f
    }

    /**
     * True only when sound was requested and the volume is above zero, so a configured volume of 0
     * counts as silent.
     */
    fun isAudible(): Boolean = audible && player.volume > 0f

    fun pause() {
        player.pause()
    }

    fun resume() {
        player.play()
    }

    fun stop() {
        setAudible(false)
        player.pause()
        player.stop()
        // With the listener cleared, callbacks that arrive after stop are dropped until the next
        // prepare sets a new listener.
        listener = null
        firstFrameDelivered = false
    }

    fun release() {
        listener = null
        player.release()
    }
}
