package unnamed;

import androidx.room.TypeConverter;

import java.util.Date;

/**
 * Room type converter of the message database: a Date column is stored as its millisecond
 * timestamp, and NULL stays null both ways.
 */
public final class DateConverter {

    @TypeConverter
    public Long toTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }

    @TypeConverter
    public Date toDate(Long timestamp) {
        return timestamp == null ? null : new Date(timestamp);
    }
}
