package unnamed

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/**
 * Decodes bitmaps from files and resources, scaled down by a power of two to about the requested
 * size; a requested width or height of 0 (or less) means full size.
 */
object BitmapDecoder {

    /**
     * The whole image of a file, or null when it cannot be read.
     */
    @JvmStatic
    fun openBitmap(file: File?): Bitmap? = file?.let { decodeFile(it, 0, 0) }

    /**
     * The image of a file scaled to about reqWidth x reqHeight, or null when it cannot be read.
     */
    @JvmStatic
    fun decodeFile(file: File, reqWidth: Int, reqHeight: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize(bounds, reqWidth, reqHeight) }
        return BitmapFactory.decodeFile(file.path, options)
    }

    /**
     * A drawable resource's image scaled to about reqWidth x reqHeight.
     */
    @JvmStatic
    fun decodeSampledBitmap(res: Resources, resId: Int, reqWidth: Int, reqHeight: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeResource(res, resId, bounds)
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize(bounds, reqWidth, reqHeight) }
        return BitmapFactory.decodeResource(res, resId, options)
    }

    /**
     * The largest power of two that keeps both sides at least the requested size.
     */
    private fun sampleSize(bounds: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        var sample = 1
        if (reqWidth <= 0 || reqHeight <= 0) return sample
        while (bounds.outWidth / (sample * 2) >= reqWidth && bounds.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2
        }
        return sample
    }
}
