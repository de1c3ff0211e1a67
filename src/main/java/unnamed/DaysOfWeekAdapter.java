/*
 * Supplies the weekday header row of a calendar, one TextView per day. The row begins at the
 * week's first day, shows the short day name as text and puts the full name in the content
 * description. getDayOfWeekIndex maps a position to a Calendar DAY_OF_WEEK value, and the shared
 * calendar field is set to that day before each name is read.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.material.R$layout;
import com.google.android.material.R$string;

import java.util.Calendar;
import java.util.Locale;

public class DaysOfWeekAdapter extends BaseAdapter {
  /**
   * 4 equals Calendar.NARROW_FORMAT and 1 equals Calendar.SHORT, so narrow names are used only
   * from API 26 on.
   */
  public static final int dayStyle = Build.VERSION.SDK_INT >= 26 ? 4 : 1;

  public final Calendar calendar = CalendarUtils.newCalendar();
  /**
   * The maximum DAY_OF_WEEK is 7 for a Gregorian calendar, which gives seven columns.
   */
  public final int daysInWeek = calendar.getMaximum(Calendar.DAY_OF_WEEK);
  public final int firstDayOfWeek;

  public DaysOfWeekAdapter() {
    // Taken from the calendar's locale: for example SUNDAY (1) in the United States or MONDAY (2)
    // in much of Europe.
    firstDayOfWeek = calendar.getFirstDayOfWeek();
  }

  @Override
  public int getCount() {
    return daysInWeek;
  }

  /**
   * Returns the Calendar day-of-week index shown at the given position, or null past the last day.
   */
  @Override
  public Integer getItem(int position) {
    if (position >= daysInWeek) {
      return null; // Not a valid index.
    }

    int dayOfWeekIndex = getDayOfWeekIndex(position);
    return dayOfWeekIndex;
  }

  /** Gets a dummy id, always 0. */
  @Override
  public long getItemId(int position) {
    return 0;
  }

  @SuppressLint("WrongConstant")
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    TextView view = (TextView) convertView;
    if (convertView == null) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      view = (TextView) inflater.inflate(R$layout.mtrl_calendar_day_of_week, parent, false);
    }
    // Mutates the shared calendar for each view, and both display names below depend on this step.
    calendar.set(Calendar.DAY_OF_WEEK, getDayOfWeekIndex(position));
    Locale locale = view.getResources().getConfiguration().locale;
    // The visible text uses the view's configuration locale, while the content description uses
    // Locale.getDefault().
    view.setText(calendar.getDisplayName(Calendar.DAY_OF_WEEK, dayStyle, locale));
    view.setContentDescription(
        String.format(
            parent.getContext()
                .getString(R$string.mtrl_picker_day_of_week_column_header),
            calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())));
    return view;
  }

  // Offsets the position by the first day of week, wrapping past the last day.
  public final int getDayOfWeekIndex(int position) {
    // With firstDayOfWeek 2, position 0 gives 2 (Monday). Position 6 gives 8, which wraps to 1
    // (Sunday).
    int dayOfWeekIndex = position + firstDayOfWeek;
    if (dayOfWeekIndex > daysInWeek) {
      dayOfWeekIndex -= daysInWeek;
    }
    return dayOfWeekIndex;
  }

  /**
   * Fixes the first day of the row instead of taking it from the calendar's locale.
   */
  public DaysOfWeekAdapter(int firstDayOfWeek) {
    this.firstDayOfWeek = firstDayOfWeek;
  }
}
