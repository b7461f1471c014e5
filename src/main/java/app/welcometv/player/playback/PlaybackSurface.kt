/*
 * Swaps what is on screen among a video PlayerView, two WebViews and two ImageViews, which are
 * stacked by translationZ: video at 0, HTML near 1 and images at 2. Each show call fades the
 * incoming view in over whatever is visible. It then hides the outgoing view and records the new
 * slot in activeImage or activeHtml, where -1 means none. Image and HTML slots alternate between
 * index 0 and 1. Bitmaps are recycled whenever an image view is cleared, so a bitmap handed to
 * showImage must not be used again. revealVideo fades the overlays out to uncover the player.
 */
package app.welcometv.player.playback

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

class PlaybackSurface(
    private val canvasFrame: AspectRatioFrameLayout,
    val playerView: PlayerView,
    val htmlViews: List<WebView>,
    imageA: ImageView,
    imageB: ImageView
) {
    private val images = listOf(imageA, imageB)
    /**
     * -1 means no image slot is active, and getOrNull(-1) then yields null, so the first show has
     * no outgoing view.
     */
    private var activeImage = -1
    private var activeHtml = -1

    init {
        // nextHtmlIndex and the slot logic only alternate between indices 0 and 1.
        require(htmlViews.size == 2) { "PlaybackSurface requires two HTML WebViews." }
        playerView.useController = false
        playerView.setKeepContentOnPlayerReset(true)
        playerView.translationZ = 0f
        htmlViews.forEachIndexed { index, view ->
            view.visibility = View.GONE
            view.alpha = 1f
            // Index 0 sits at 1.0 and index 1 at 1.01, both above the player at 0 and below the
            // images at 2.
            view.translationZ = 1f + index * 0.01f
        }
        images.forEach {
            it.scaleType = ImageView.ScaleType.FIT_CENTER
            it.visibility = View.GONE
            // Images start transparent, so a first fade-in begins from alpha 0.
            it.alpha = 0f
            it.translationZ = 2f
        }
    }

    fun setCanvas(width: Int, height: Int) {
        if (width > 0 && height > 0) {
            // For example, 1920x1080 gives a ratio of about 1.778. A zero or negative size is
            // ignored and the previous ratio is kept.
            canvasFrame.setAspectRatio(width.toFloat() / height.toFloat())
        }
    }

    /**
     * Returns 1 only when slot 0 is active. With no active HTML (-1), or with slot 1 active, it
     * returns 0.
     */
    fun nextHtmlIndex(): Int = if (activeHtml == 0) 1 else 0

    fun showImage(
        bitmap: Bitmap,
        transitionMs: Long,
        outgoingVideoVisible: Boolean = false,
        onVisible: () -> Unit
    ) {
        // Picks the slot opposite the active image, so with none active (-1) slot 0 is used.
        val targetIndex = if (activeImage == 0) 1 else 0
        val incoming = images[targetIndex]
        val outgoingImage = images.getOrNull(activeImage)
        // An HTML view counts as outgoing only while it is still visible, so a hidden one is
        // neither faded nor reset.
        val outgoingHtml = htmlViews.getOrNull(activeHtml)?.takeIf { it.visibility == View.VISIBLE }
        incoming.animate().cancel()
        outgoingImage?.animate()?.cancel()
        outgoingHtml?.animate()?.cancel()
        // Recycles any bitmap still held by the target slot before the new one replaces it.
        incoming.recycleDrawable()
        incoming.setImageBitmap(bitmap)
        incoming.visibility = View.VISIBLE
        // With nothing visible underneath, the image appears at full alpha with no fade.
        val animate = outgoingImage != null || outgoingHtml != null || outgoingVideoVisible
        incoming.alpha = if (animate) 0f else 1f
        if (animate && transitionMs > 0L) {
            incoming.animate()
                .alpha(1f)
                .setDuration(transitionMs)
                .withEndAction {
                    outgoingImage?.hideAndRecycle()
                    outgoingHtml?.hideHtml()
                    // The state changes only here, at the end of the fade. If a later call cancels
                    // this animation, the end action does not run: the indices stay on the
                    // previous views and onVisible is never called.
                    activeHtml = -1
                    activeImage = targetIndex
                    onVisible()
                }
                .start()
        } else {
            outgoingImage?.hideAndRecycle()
            outgoingHtml?.hideHtml()
            activeHtml = -1
            activeImage = targetIndex
            incoming.alpha = 1f
            onVisible()
        }
    }

    fun showHtml(
        index: Int,
        transitionMs: Long,
        outgoingVideoVisible: Boolean = false,
        onVisible: () -> Unit
    ) {
        val incoming = htmlViews[index]
        // The incoming view is excluded, so showing the already active index again does not hide
        // it.
        val outgoingHtml = htmlViews.getOrNull(activeHtml)?.takeIf { it !== incoming && it.visibility == View.VISIBLE }
        val outgoingImage = images.getOrNull(activeImage)?.takeIf { it.visibility == View.VISIBLE }
        incoming.animate().cancel()
        outgoingHtml?.animate()?.cancel()
        outgoingImage?.animate()?.cancel()
        // Raising the incoming page to 1.5 puts it above the outgoing page at 1 during the
        // crossfade. hideHtml lowers it back to 1.
        incoming.translationZ = 1.5f
        outgoingHtml?.translationZ = 1f
        incoming.visibility = View.VISIBLE
        val animate = outgoingImage != null || outgoingHtml != null || outgoingVideoVisible
        incoming.alpha = if (animate) 0f else 1f
        if (animate && transitionMs > 0L) {
            incoming.animate()
                .alpha(1f)
                .setDuration(transitionMs)
                .withEndAction {
                    outgoingImage?.hideAndRecycle()
                    outgoingHtml?.hideHtml()
                    activeImage = -1
                    activeHtml = index
                    onVisible()
                }
                .start()
        } else {
            outgoingImage?.hideAndRecycle()
            outgoingHtml?.hideHtml()
            activeImage = -1
            activeHtml = index
            incoming.alpha = 1f
            onVisible()
        }
    }

    fun revealVideo(transitionMs: Long, onVisible: () -> Unit) {
        val outgoingImage = images.getOrNull(activeImage)?.takeIf { it.visibility == View.VISIBLE }
        val outgoingHtml = htmlViews.getOrNull(activeHtml)?.takeIf { it.visibility == View.VISIBLE }
        // When neither overlay is visible, onVisible runs at once and both indices are left
        // unchanged.
        val outgoing = (outgoingImage ?: outgoingHtml) ?: run {
            onVisible()
            return
        }
        outgoing.animate().cancel()
        if (transitionMs <= 0L) {
            // hideAndRecycle returns Unit, so the HTML view is hidden only when there was no
            // visible image.
            outgoingImage?.hideAndRecycle() ?: outgoingHtml?.hideHtml()
            activeImage = -1
            activeHtml = -1
            onVisible()
            return
        }
        outgoing.animate()
            .alpha(0f)
            .setDuration(transitionMs)
            .withEndAction {
                outgoingImage?.hideAndRecycle() ?: outgoingHtml?.hideHtml()
                activeImage = -1
                activeHtml = -1
                onVisible()
            }
            .start()
    }

    fun trimMemory(level: Int) {
        // Acts only at TRIM_MEMORY_RUNNING_LOW or higher. Hidden image views drop their bitmaps,
        // and the visible one keeps its bitmap.
        if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            images
                .filter { it.visibility != View.VISIBLE }
                .forEach {
                    it.animate().cancel()
                    it.hideAndRecycle()
                }
        }
    }

    fun clearImages() {
        images.forEach {
            it.animate().cancel()
            it.hideAndRecycle()
        }
        activeImage = -1
    }

    fun clearHtml() {
        htmlViews.forEach {
            it.animate().cancel()
            it.hideHtml()
            // The exception is caught so a failure in one WebView does not stop the others from
            // being cleared or activeHtml from being reset.
            runCatching { it.stopLoading() }
        }
        activeHtml = -1
    }

    fun release() {
        clearImages()
        clearHtml()
    }

    private fun WebView.hideHtml() {
        visibility = View.GONE
        alpha = 1f
        // Undoes the 1.5 raise from showHtml and restores full alpha, so the next show starts from
        // the base stacking.
        translationZ = 1f
    }

    private fun ImageView.hideAndRecycle() {
        visibility = View.GONE
        alpha = 0f
        recycleDrawable()
        // Clears the drawable after recycling so the view never draws a recycled bitmap.
        setImageDrawable(null)
    }

    private fun ImageView.recycleDrawable() {
        (drawable as? BitmapDrawable)?.bitmap?.let { bitmap ->
            if (!bitmap.isRecycled) bitmap.recycle()
        }
    }
}
