/*
 * A time slot repeated on a range of days of the month, extending DateRangeSlot's month range and
 * times with a start and end day that go into both the description text and the JSON.
 */
package unnamed;

import android.content.Context;

import com.welsanor.settings.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A period on a range of days of the month ("month" field "D-D") within a range of months.
 */
public class MonthlyTimeSlot extends DateRangeSlot {

    public int startDay;
    public int endDay;

    public MonthlyTimeSlot(String title, String description, long startTime, long endTime, int startMonth, int endMonth, int startDay, int endDay) {
        super(title, description, startTime, endTime, startMonth, endMonth);
        this.startDay = startDay;
        this.endDay = endDay;
    }

    public int getStartDay() {
        return startDay;
    }

    public int getEndDay() {
        return endDay;
    }

    @Override
    public String getDescription(Context context) {
        return context.getString(R.string.time_period_monthly_format, startDay, endDay, monthName(startMonth),
                monthName(endMonth), getStartTime(context), getEndTime(context));
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = super.toJson();
        // The day range is written as "startDay-endDay" under "month", e.g. days 5 and 20 give
        // "5-20", next to the fields the superclass already put in.
        jsonObject.put("month", startDay + "-" + endDay);
        return jsonObject;
    }
}
