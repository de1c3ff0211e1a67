package unnamed

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import androidx.core.content.ContextCompat
import com.welsanor.messaging.R

/**
 * Text helpers for showing messages in lists.
 */
object MessageFormatter {

    /**
     * The text with every occurrence of query (ignoring case) from index start on shown bold in the
     * accent colour, as search results mark what matched; an empty query marks nothing.
     */
    @JvmStatic
    fun highlight(context: Context, query: String?, text: String?, start: Int): CharSequence {
        val source = text ?: ""
        val spannable = SpannableString(source)
        if (query.isNullOrEmpty()) return spannable
        val color = ContextCompat.getColor(context, R.color.colorAccent)
        var index = source.indexOf(query, start.coerceAtLeast(0), ignoreCase = true)
        while (index >= 0) {
            val end = index + query.length
            spannable.setSpan(ForegroundColorSpan(color), index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.setSpan(StyleSpan(Typeface.BOLD), index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            index = source.indexOf(query, end, ignoreCase = true)
        }
        return spannable
    }
}
