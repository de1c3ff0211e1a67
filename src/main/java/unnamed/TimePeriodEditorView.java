package unnamed;

import android.util.SparseBooleanArray;

/**
 * The time period editor dialog as its presenter sees it: one setter per field of each repeat
 * panel, and one call per panel that shows it and hides the others.
 */
public interface TimePeriodEditorView extends BaseView<TimePeriodPresenter> {

    void setEditText(String title);

    void setRepeatText(String text);

    void setDailyFrom(String from);

    void setDailyTo(String to);

    void setDailyAllDay(boolean isAllDay);

    void setWeeklyFrom(String from);

    void setWeeklyTo(String to);

    void setWeeklyAllDay(boolean isAllDay);

    void setWeeklyDays(SparseBooleanArray daysPicked);

    void setAppearance(String format);

    void setOnceFromTime(String from);

    void setOnceToTime(String to);

    void setOnceFromDate(String from);

    void setOnceToDate(String to);

    void setOnceAllDay(boolean isAllDay);

    void setYearlyFromTime(String from);

    void setYearlyToTime(String to);

    void setYearlyFromDate(String from);

    void setYearlyToDate(String to);

    void setMonthlyByDateFromTime(String from);

    void setMonthlyByDateToTime(String to);

    void setMonthlyByDateFromDay(String from);

    void setMonthlyByDateToDay(String to);

    void setMonthlyByAppearanceFrom(String from);

    void setMonthlyByAppearanceTo(String to);

    void setMonthlyByAppearanceAllDay(boolean isAllDay);

    void setMonthlyDays(SparseBooleanArray daysPicked);

    void showDailyPanel();

    void showWeeklyPanel();

    void showMonthlyByDatePanel();

    void showMonthlyByAppearancePanel();

    void showYearlyPanel();

    void showOncePanel();

    /** Read-only mode, for the periods of a global slot. */
    void disableClickables();
}
