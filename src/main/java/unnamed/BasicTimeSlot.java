/*
 * Describes a daily slot for display and storage: getDescription picks an all-day text or fills
 * the daily format with start and end times, and toJson adds the time range to SlotDetail's shared
 * JSON. Both constructors pass straight to SlotDetail.
 */
package unnamed;

import android.content.Context;

import com.welsanor.settings.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A period repeated every day between two times.
 */
public class BasicTimeSlot extends SlotDetail {

    public BasicTimeSlot(String title, String description, long startTime, long endTime) {
        super(title, description, startTime, endTime);
    }

    public BasicTimeSlot(String title, String description, int fromHour, int fromMinute, int toHour, int toMinute) {
        super(title, description, fromHour, fromMinute, toHour, toMinute);
    }

    @Override
    public String getDescription(Context context) {
        if (isAllDay()) {
            return context.getString(R.string.time_period_daily_format_all_day);
        }
        return context.getString(R.string.time_period_daily_format, getStartTime(context), getEndTime(context));
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Only "time" is added to what baseJson builds.
        JSONObject jsonObject = baseJson();
        jsonObject.put("time", getTimeRange());
        return jsonObject;
    }
}
