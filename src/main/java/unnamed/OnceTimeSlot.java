/*
 * Holds a one-off slot whose start and end each pair a date with a time of day. It describes the
 * slot through a localized format string and writes it to JSON as date-plus-clock strings on top
 * of the base slot fields.
 */
package unnamed;

import android.content.Context;

import com.welsanor.settings.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A single period from one date and time to another. The dates are midnight in milliseconds (the
 * default zone), the times durations since midnight.
 */
public class OnceTimeSlot extends SlotDetail {

    public long startDate;
    public long endDate;

    public OnceTimeSlot(String title, String description, long startTime, long endTime, long startDate, long endDate) {
        super(title, description, startTime, endTime);
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    @Override
    public boolean isAllDay() {
        // A once slot always runs from a start time to an end time, so it is never all-day.
        return false;
    }

    @Override
    public String getDescription(Context context) {
        return context.getString(R.string.time_period_once_format, AppUtils.formatDateLong(startDate),
                getStartTime(context), AppUtils.formatDateLong(endDate), getEndTime(context));
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // The pattern is fixed and uses Locale.US, so the JSON dates keep ASCII digits whatever
        // the device language. The formatter works in the default zone, matching how startDate and
        // endDate hold local midnight.
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        JSONObject jsonObject = baseJson();
        jsonObject.put("once_start", date.format(startDate) + " " + toClock(startTime) + ":00");
        jsonObject.put("once_end", date.format(endDate) + " " + toClock(endTime) + ":00");
        return jsonObject;
    }
}
