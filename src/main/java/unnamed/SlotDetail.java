package unnamed;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

/**
 * One period of a time slot (a "slot_details" item of the settings server). Times of day are kept
 * as durations since midnight in milliseconds (AppUtils.toDurationMillis). toJson gives the same
 * flat form the server sends ("detail_name", "detail_desc", "time", "week", "month", "day",
 * "once_start", "once_end"), so SettingsStatusRequests.parseSlotDetail reads it back.
 */
public abstract class SlotDetail {

    public String title;
    public String description;
    public long startTime;
    public long endTime;

    public SlotDetail() {
        this("", "", 0L, 0L);
    }

    public SlotDetail(String title, String description, long startTime, long endTime) {
        this.title = title;
        this.description = description;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public SlotDetail(String title, String description, int fromHour, int fromMinute, int toHour, int toMinute) {
        this(title, description, AppUtils.toDurationMillis(fromHour, fromMinute), AppUtils.toDurationMillis(toHour, toMinute));
    }

    public String getTitle() {
        return title;
    }

    public String getDetailDescription() {
        return description;
    }

    public long getStartTimeMillis() {
        return startTime;
    }

    public long getEndTimeMillis() {
        return endTime;
    }

    /** From midnight to 23:59 or later. */
    public boolean isAllDay() {
        return startTime == 0 && endTime >= AppUtils.toDurationMillis(23, 59);
    }

    public String getStartTime(Context context) {
        return AppUtils.formatTimeLocalized(context, startTime);
    }

    public String getEndTime(Context context) {
        return AppUtils.formatTimeLocalized(context, endTime);
    }

    /** "H:mm-H:mm", the form of the "time" field. */
    public String getTimeRange() {
        return toClock(startTime) + "-" + toClock(endTime);
    }

    public static String toClock(long duration) {
        long hour = TimeUnit.MILLISECONDS.toHours(duration);
        long min = TimeUnit.MILLISECONDS.toMinutes(duration - TimeUnit.HOURS.toMillis(hour));
        return AppUtils.twoDigits((int) hour) + ":" + AppUtils.twoDigits((int) min);
    }

    /** Text shown for the period in the slot lists. */
    public abstract String getDescription(Context context);

    public abstract JSONObject toJson() throws JSONException;

    public JSONObject baseJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("detail_name", title);
        jsonObject.put("detail_desc", description);
        // every field is present; the kinds fill in theirs
        for (String key : new String[]{"time", "week", "month", "day", "once_start", "once_end"}) {
            jsonObject.put(key, "");
        }
        return jsonObject;
    }
}
