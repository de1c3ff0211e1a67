package com.welsanor.virtualmeeting.base

import androidx.annotation.StringRes

/**
 * Gives a string resource formatted with the given arguments, so presenters can build texts
 * without holding a Context.
 */
interface FormattedStringProvider {
    fun getStringFormatted(@StringRes resId: Int, vararg formatArgs: Any): String
}
