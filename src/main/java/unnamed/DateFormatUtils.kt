package unnamed

import java.text.DateFormat
import java.util.Date

/**
 * A date with its time of day as the user's locale writes them (medium date, short time), for
 * the screens.
 */
object DateFormatUtils {
    fun format(date: Date): String =
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date)
}
