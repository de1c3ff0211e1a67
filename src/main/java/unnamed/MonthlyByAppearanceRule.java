/*
 * Extends WeekdayTimeSlot with a zero-based appearance index, shown through the
 * appearances_for_display string array and written next to the weekday name in JSON; toJson uses
 * the weekly form.
 */
package unnamed;

import android.content.Context;
import android.util.SparseBooleanArray;

import com.welsanor.settings.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MonthlyByAppearanceRule extends WeekdayTimeSlot {
    public int appearanceIndex;

    /**
     * Leaves appearanceIndex at 0.
     */
    public MonthlyByAppearanceRule() {
    }

    /**
     * The index selects an entry of appearances_for_display, so it must lie within that array or
     * an ArrayIndexOutOfBoundsException is thrown.
     */
    public String getAppearanceName(Context context) {
        return context.getResources().getStringArray(R.array.appearances_for_display)[getAppearanceIndex()];
    }

    @Override
    public String getDescription(Context context) {
        // All-day rules leave out the start and end times; otherwise the format gets the
        // appearance, days, start and end.
        if (this.isAllDay()) {
            return context
                    .getString(R.string.time_period_monthly_by_appearance_format_all_day, getAppearanceName(context), getDaysLabel(context));
        } else {
            return context.getString(R.string.time_period_monthly_by_appearance_format, getAppearanceName(context), getDaysLabel(context), getStartTime(context),
                    getEndTime(context));
        }
    }

    public JSONObject toWeeklyJson() throws JSONException {
        JSONObject jsonObject = baseWeeklyJson();
        jsonObject.put("time", getTimeRange());
        // Weekly JSON writes the index one-based: weekday name W with index 1 gives "W:2".
        jsonObject.put("week", getWeekdayName() + ":" + (getAppearanceIndex() + 1));
        return jsonObject;
    }

    public JSONObject toMonthlyJson() throws JSONException {
        JSONObject jsonObject = baseMonthlyJson();
        JSONObject monthlyJson = new JSONObject();
        monthlyJson.put("mode", 2);
        monthlyJson.put("time", getTimeRange());
        // Monthly JSON, with mode 2, writes the index zero-based, so the same rule gives "W:1"
        // here.
        monthlyJson.put("daysbyappearence", getWeekdayName() + ":" + getAppearanceIndex());
        jsonObject.put("monthly", monthlyJson);
        return jsonObject;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return toWeeklyJson();
    }

    public int getAppearanceIndex() {
        return appearanceIndex;
    }

    public MonthlyByAppearanceRule(String day, String time, long startTime, long endTime, SparseBooleanArray daysOfWeek, int appearance) {
        super(day, time, startTime, endTime, daysOfWeek);
        this.appearanceIndex = appearance;
    }

    public MonthlyByAppearanceRule(String day, String time, int fromHour, int fromMinute, int toHour, int toMinute, SparseBooleanArray daysOfWeek, int appearance) {
        super(day, time, fromHour, fromMinute, toHour, toMinute, daysOfWeek);
        this.appearanceIndex = appearance;
    }
}
