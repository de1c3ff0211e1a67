/*
 * Holds a daily time period limited to a span of months. getDescription renders the span with
 * localized month names, and toJson writes it as a "day" value made of the two month numbers.
 */
package unnamed;

import android.content.Context;

import com.welsanor.settings.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormatSymbols;

/**
 * A period every day of a range of months (1 to 12), the "day" field "M-M".
 */
public class DateRangeSlot extends SlotDetail {

    public int startMonth;
    public int endMonth;

    public DateRangeSlot(String title, String description, long startTime, long endTime, int startMonth, int endMonth) {
        super(title, description, startTime, endTime);
        this.startMonth = startMonth;
        this.endMonth = endMonth;
    }

    public int getStartMonth() {
        return startMonth;
    }

    public int getEndMonth() {
        return endMonth;
    }

    /**
     * Month names come from the default locale; a month outside 1 to 12 falls back to its number
     * as text, e.g. 13 gives "13" and 0 gives "0".
     */
    public static String monthName(int month) {
        String[] names = new DateFormatSymbols().getMonths();
        return month >= 1 && month <= 12 ? names[month - 1] : String.valueOf(month);
    }

    @Override
    public String getDescription(Context context) {
        return context.getString(R.string.time_period_date_range_format, monthName(startMonth), monthName(endMonth),
                getStartTime(context), getEndTime(context));
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = baseJson();
        jsonObject.put("time", getTimeRange());
        // E.g. startMonth 3 and endMonth 10 give "3-10".
        jsonObject.put("day", startMonth + "-" + endMonth);
        return jsonObject;
    }
}
