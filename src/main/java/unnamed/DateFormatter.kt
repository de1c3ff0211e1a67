package unnamed

import android.content.Context
import android.text.format.DateUtils
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Date texts: the server's "yyyy-MM-dd HH:mm:ss" form (the virtual-meeting and call-history
 * requests; the server writes "0000-00-00 00:00:00" for no date) and the user's locale forms for
 * the screens.
 */
class DateFormatter private constructor() {

    /** Seconds since the epoch (linphone's CallLog.getStartDate) in the server's form. */
    fun format(epochSeconds: Long): String = SimpleDateFormat(SERVER_PATTERN, Locale.US).format(Date(epochSeconds * 1000))

    companion object {

        private const val SERVER_PATTERN = "yyyy-MM-dd HH:mm:ss"

        @JvmField
        val instance = DateFormatter()

        /** The server's form, date and time parted by one space; null for no date. */
        @JvmStatic
        fun format(date: Date?): String? = date?.let { SimpleDateFormat(SERVER_PATTERN, Locale.US).format(it) }

        /** The day of [calendar] in the user's locale, e.g. a section title of the call history. */
        @JvmStatic
        fun format(context: Context, calendar: Calendar): String =
            DateUtils.formatDateTime(context, calendar.timeInMillis, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR)

        /** The date in the user's locale (medium length); "" for no date. */
        @JvmStatic
        fun formatDate(date: Date?): String = date?.let { AppUtils.formatDateLong(it.time) } ?: ""

        /** The time of day in the user's locale (short); "" for no date. */
        @JvmStatic
        fun formatTime(date: Date?): String = date?.let { AppUtils.formatTimeShort(it.time) } ?: ""

        /** [value] encoded for a URL query (UTF-8). */
        @JvmStatic
        fun urlEncode(value: String?): String = URLEncoder.encode(value ?: "", "UTF-8")
    }
}
