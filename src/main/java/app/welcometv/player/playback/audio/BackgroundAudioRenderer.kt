/*
 * Wraps one Media3 ExoPlayer that plays the background track from a local file at a fixed volume.
 * configure loads a file only when its sha256 differs from the loaded one or a restart is forced;
 * otherwise it just refreshes the loop setting and volume. After the track ends or fails, play
 * does nothing and canPlay is false until a new load. The player's end and error events become the
 * onEnded and onError callbacks.
 */
package app.welcometv.player.playback.audio

import android.content.Context
import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.welcometv.player.config.AppConfig
import app.welcometv.player.playback.PlaybackAudioItem

class BackgroundAudioRenderer(
    context: Context,
    private val onError: (String) -> Unit,
    private val onEnded: () -> Unit,
) {
    private val player: ExoPlayer = ExoPlayer.Builder(context.applicationContext).build()
    private var configuredSha = ""
    private var ended = false

    init {
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()
        // Passing false keeps the player from handling audio focus itself, leaving focus to the
        // owner.
        player.setAudioAttributes(audioAttributes, false)
        player.volume = AppConfig.BACKGROUND_AUDIO_VOLUME
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // The ended flag makes onEnded fire at most once per load.
                if (playbackState == Player.STATE_ENDED && !ended) {
                    ended = true
                    onEnded()
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // Clearing the sha lets the next configure reload the same item, and it makes play
                // return early.
                configuredSha = ""
                ended = true
                onError(error.message ?: "Background audio playback failed.")
            }
        })
    }

    fun configure(item: PlaybackAudioItem?, forceRestart: Boolean = false) {
        if (item == null) {
            clear()
            return
        }
        // For the same sha without force the player and its position are kept; only the repeat
        // mode and volume are refreshed.
        if (!forceRestart && configuredSha == item.sha256) {
            player.repeatMode = if (item.loop) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
            player.volume = AppConfig.BACKGROUND_AUDIO_VOLUME
            return
        }

        // The old item is stopped and cleared before the new file is set and prepared.
        player.stop()
        player.clearMediaItems()
        configuredSha = item.sha256
        ended = false
        player.repeatMode = if (item.loop) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
        player.volume = AppConfig.BACKGROUND_AUDIO_VOLUME
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(item.file)))
        player.prepare()
    }

    fun play() {
        // Nothing plays before a load, after clear, or once the track has ended or failed.
        if (configuredSha.isBlank() || ended) return
        player.play()
    }

    fun pause() {
        player.pause()
    }

    fun clear() {
        player.pause()
        player.stop()
        player.clearMediaItems()
        configuredSha = ""
        ended = false
    }

    fun isPlaying(): Boolean = player.isPlaying

    fun canPlay(): Boolean = configuredSha.isNotBlank() && !ended

    fun positionMs(): Long = player.currentPosition.coerceAtLeast(0L)

    /**
     * A duration that is unknown (C.TIME_UNSET) or not positive is reported as 0.
     */
    fun durationMs(): Long = player.duration.takeIf { it > 0 && it != C.TIME_UNSET } ?: 0L

    fun release() {
        player.release()
    }
}
