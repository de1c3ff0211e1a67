package unnamed

import androidx.annotation.StringRes

/**
 * Gives a string resource, formatted with the given arguments, to code that holds no Context.
 */
interface StringGrabber {
    fun getString(@StringRes stringRes: Int, vararg formatArgs: Any?): String
}
