/*
 * Holds Android calls that need newer API levels, leaving the version checks to callers.
 */
package app.welcometv.player.ui

import android.annotation.SuppressLint
import android.media.AudioFocusRequest
import android.os.Build
import android.window.OnBackInvokedDispatcher
import androidx.annotation.RequiresApi

object PlayerActivityApiCompat {
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    fun onBackInvokedDispatcherOf(activity: PlayerActivity): OnBackInvokedDispatcher = activity.onBackInvokedDispatcher

    /**
     * Lint is silenced here; AudioFocusRequest needs API 26, so callers must check first.
     */
    @SuppressLint("NewApi")
    fun newAudioFocusRequestBuilder(focusGain: Int): AudioFocusRequest.Builder = AudioFocusRequest.Builder(focusGain)
}
