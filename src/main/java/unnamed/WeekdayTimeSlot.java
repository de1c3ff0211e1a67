/*
 * A time period with a title and description, repeated on a set of weekdays. The day set is a
 * sparse array keyed 0 to 6. It becomes the "week" digit string for JSON and a list of localized
 * short day names for the description. toJson starts from the parent's baseJson and adds the
 * parent's time range and the day digits.
 */
package unnamed;

import android.content.Context;
import android.util.SparseBooleanArray;

import com.welsanor.settings.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * A period on some days of the week. Day i (0 to 6) is Calendar.SUNDAY + i; "week" holds the
 * digits of the chosen days, e.g. "135".
 */
public class WeekdayTimeSlot extends SlotDetail {

    /**
     * The constructors store the caller's array itself rather than a copy, so later changes the
     * caller makes to it show up here. Keys that are absent read as false.
     */
    public SparseBooleanArray daysOfWeek = new SparseBooleanArray(7);

    public WeekdayTimeSlot() {
    }

    public WeekdayTimeSlot(String title, String description, long startTime, long endTime, SparseBooleanArray daysOfWeek) {
        super(title, description, startTime, endTime);
        this.daysOfWeek = daysOfWeek;
    }

    public WeekdayTimeSlot(String title, String description, int fromHour, int fromMinute, int toHour, int toMinute, SparseBooleanArray daysOfWeek) {
        super(title, description, fromHour, fromMinute, toHour, toMinute);
        this.daysOfWeek = daysOfWeek;
    }

    public SparseBooleanArray getDaysOfWeek() {
        return daysOfWeek;
    }

    /** The digits of the chosen days, the "week" field. */
    public String getWeekdayName() {
        // The loop runs from 0 to 6, so the digits come out ascending whatever order the days were
        // set in. For example, days 5, 1 and 3 give "135", no day gives "", and keys outside 0 to
        // 6 are ignored.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            if (daysOfWeek.get(i, false)) {
                builder.append(i);
            }
        }
        return builder.toString();
    }

    /** Short names of the chosen days, e.g. "Mon, Wed, Fri". */
    public String getDaysLabel(Context context) {
        // getShortWeekdays is indexed by Calendar day constants, with index 0 unused. Since SUNDAY
        // is 1, day i is names[1 + i]. In an English locale, days 1, 3 and 5 give "Mon, Wed, Fri".
        String[] names = new DateFormatSymbols().getShortWeekdays();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            if (daysOfWeek.get(i, false)) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(names[Calendar.SUNDAY + i]);
            }
        }
        return builder.toString();
    }

    @Override
    public String getDescription(Context context) {
        // An all-day slot leaves the start and end times out.
        if (isAllDay()) {
            return context.getString(R.string.time_period_weekly_format_all_day, getDaysLabel(context));
        }
        return context.getString(R.string.time_period_weekly_format, getDaysLabel(context), getStartTime(context), getEndTime(context));
    }

    /**
     * baseWeeklyJson and baseMonthlyJson both return plain baseJson, and only the weekly one is
     * used here.
     */
    public JSONObject baseWeeklyJson() throws JSONException {
        return baseJson();
    }

    public JSONObject baseMonthlyJson() throws JSONException {
        return baseJson();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // The base fields come first, and then "time" and "week" are added to the same object.
        JSONObject jsonObject = baseWeeklyJson();
        jsonObject.put("time", getTimeRange());
        jsonObject.put("week", getWeekdayName());
        return jsonObject;
    }
}
