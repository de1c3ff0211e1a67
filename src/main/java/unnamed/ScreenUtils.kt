package unnamed

import android.app.Activity
import android.util.DisplayMetrics

/**
 * Heights of the screen as the soft-keyboard measurements need them, in pixels.
 */
object ScreenUtils {

    /** The full physical height of the display, system bars included. */
    @JvmStatic
    fun getScreenHeight(activity: Activity): Int {
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        activity.windowManager.defaultDisplay.getRealMetrics(metrics)
        return metrics.heightPixels
    }

    /** The height of the on-screen navigation buttons bar: the part of the display apps cannot use. */
    @JvmStatic
    fun getSoftButtonsBarHeight(activity: Activity): Int {
        val usable = DisplayMetrics()
        @Suppress("DEPRECATION")
        activity.windowManager.defaultDisplay.getMetrics(usable)
        val real = getScreenHeight(activity)
        return if (real > usable.heightPixels) real - usable.heightPixels else 0
    }
}
