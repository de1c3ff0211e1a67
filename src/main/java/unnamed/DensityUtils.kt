package unnamed

import android.content.Context
import android.util.TypedValue

/**
 * Screen-density conversions for views sized in code.
 */
object DensityUtils {
    /** [dp] density-independent pixels in pixels on this screen, e.g. 10 dp is 20 px at xhdpi. */
    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
}
