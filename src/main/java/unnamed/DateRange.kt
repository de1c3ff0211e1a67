package unnamed

import java.util.Date

/**
 * A meeting's time: from [start] to [end].
 */
data class DateRange(val start: Date, val end: Date)
