/*
 * Decodes a local image into an ARGB_8888 Bitmap in two passes: a bounds-only read that rejects
 * unreadable metadata, then a full decode subsampled by a power of two.
 */
package app.welcometv.player.playback

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import kotlin.ranges.coerceAtLeast

class ImageRenderer {
    fun decode(file: File, targetWidth: Int, targetHeight: Int): Bitmap {
        if (!file.isFile) throw IllegalArgumentException("Image file is missing: ${file.name}")
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, options)
        if (options.outWidth <= 0 || options.outHeight <= 0) throw IllegalArgumentException("Android could not decode image metadata for ${file.name}.")

        // Targets below 640x360 are raised to that floor, so small requests never shrink images
        // further.
        val safeTargetWidth = targetWidth.coerceAtLeast(640)
        val safeTargetHeight = targetHeight.coerceAtLeast(360)
        var sampleSize = 1
        // Doubles while halving again still meets both targets; e.g. 3840x2160 with target
        // 1280x720 stops at 2, giving 1920x1080.
        while (options.outWidth / (sampleSize * 2) >= safeTargetWidth && options.outHeight / (sampleSize * 2) >= safeTargetHeight) {
            sampleSize *= 2
        }

        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return BitmapFactory.decodeFile(file.absolutePath, decodeOptions)
            ?: error("Android could not decode image ${file.name}.")
    }
}
