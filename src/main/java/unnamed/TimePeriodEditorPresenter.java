/*
 * Holds the edited time period as plain fields, fills them from an existing SlotDetail in the
 * constructor, pushes them to the view in start and turns them back into a SlotDetail when add or
 * edit is called. Picker and toggle handlers write both the fields and the TextViews they are
 * given, while pickRepeat re-pushes every panel. load and buildPeriod must stay mirror images: the
 * kind chosen on save decides which kind load recognises on the next edit. The constructor
 * registers the presenter with the view, and start must run before the view shows any values.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.util.SparseBooleanArray;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.welsanor.settings.R;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Presenter of the time period editor dialog. It keeps the period being edited as the fields of
 * every repeat kind (one pair of times shared by all panels), pushes them to the view on start,
 * and when the dialog is done builds the SlotDetail of the chosen kind for the listener:
 * daily - BasicTimeSlot, weekly - WeekdayTimeSlot, monthly by date - MonthlyTimeSlot over all
 * twelve months, monthly by appearance - MonthlyByAppearanceRule, yearly - DateRangeSlot (whole
 * months) or MonthlyTimeSlot, once - OnceTimeSlot. A read-only presenter (a global slot's period)
 * shows the period and changes nothing.
 */
public class TimePeriodEditorPresenter implements TimePeriodPresenter {

    /** Told of the period added, changed or removed when the dialog closes. */
    public interface PeriodChangeListener {
        void onPeriodCreated(SlotDetail period);

        /**
         * position is the one passed to the constructor: -1 when the presenter was created for
         * adding.
         */
        void onPeriodUpdated(int position, SlotDetail period);

        void onPeriodRemoved(int position);
    }

    /** Repeat kinds, in the order of R.array.time_period_repeats. */
    public static final int REPEAT_DAILY = 0;
    /**
     * These values index R.array.time_period_repeats in showValues, and pickRepeat stores the
     * chosen index as is, so the array order must match them.
     */
    public static final int REPEAT_WEEKLY = 1;
    public static final int REPEAT_MONTHLY_BY_DATE = 2;
    public static final int REPEAT_MONTHLY_BY_APPEARANCE = 3;
    public static final int REPEAT_YEARLY = 4;
    public static final int REPEAT_ONCE = 5;

    /**
     * One tag serves both the time and the date pickers.
     */
    private static final String PICKER_TAG = "TimePeriodPicker";

    public final Context context;
    public final TimePeriodEditorView view;
    public final PeriodChangeListener listener;
    /** Position of the edited period in its slot; -1 when adding. */
    public final int position;
    /**
     * Blocks add, edit and delete, and makes start disable the view's clickables; the pick and
     * toggle handlers do not check it themselves.
     */
    public final boolean readOnly;

    public String title = "";
    public String description = "";
    public int repeat = REPEAT_DAILY;
    /** Durations since midnight. */
    public long fromTime = AppUtils.toDurationMillis(9, 0);
    /**
     * With fromTime this makes a new period run from 09:00 to 17:00.
     */
    public long toTime = AppUtils.toDurationMillis(17, 0);
    /**
     * Set by onAllDayToggled; any time picked in pickTime clears it.
     */
    public boolean allDay = false;
    /** Day 0 (Sunday) to 6 (Saturday), for the weekly and the monthly-by-appearance kinds. */
    public SparseBooleanArray days = new SparseBooleanArray(7);
    /**
     * Indexes R.array.appearances_for_display in showValues and pickAppearance, so it must stay
     * within that array.
     */
    public int appearanceIndex = 0;
    /** Days of the month, monthly by date. */
    public int monthFromDay = 1;
    /**
     * pickMonthDay offers 1 to 31 whatever the month, so these are not checked against a month's
     * length.
     */
    public int monthToDay = 31;
    /** Months (1 to 12) and days of the yearly kind. */
    public int yearFromMonth = 1;
    public int yearFromDay = 1;
    public int yearToMonth = 12;
    public int yearToDay = 31;
    /** Midnight of the once kind's dates, in milliseconds. */
    public long fromDate;
    /**
     * Both dates start as today's midnight in the constructor, unless a loaded once period
     * replaces them.
     */
    public long toDate;

    /** Adds a new period. */
    public TimePeriodEditorPresenter(Context context, TimePeriodEditorView view, PeriodChangeListener listener) {
        // With no period the fields keep their defaults, and both once dates are today.
        this(context, view, listener, -1, null, false);
    }

    /** Edits the period at this position; readOnly shows it without letting it change. */
    public TimePeriodEditorPresenter(Context context, TimePeriodEditorView view, PeriodChangeListener listener,
                                     int position, SlotDetail period, boolean readOnly) {
        this.context = context;
        this.view = view;
        this.listener = listener;
        this.position = position;
        this.readOnly = readOnly;
        // Today is computed before load so that a loaded once period overrides it; Calendar.MONTH
        // counts from 0, hence the +1.
        Calendar today = Calendar.getInstance();
        fromDate = AppUtils.toDateMillis(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
                today.get(Calendar.DAY_OF_MONTH));
        toDate = fromDate;
        if (period != null) {
            load(period);
        }
        // Registered last, after every field holds its final value.
        view.setPresenter(this);
    }

    /**
     * The common fields are always copied, then the kind is chosen by instanceof checks in a fixed
     * order, so the first matching type wins.
     */
    private void load(SlotDetail period) {
        title = period.getTitle();
        description = period.getDetailDescription();
        fromTime = period.getStartTimeMillis();
        toTime = period.getEndTimeMillis();
        allDay = period.isAllDay();
        if (period instanceof OnceTimeSlot) {
            repeat = REPEAT_ONCE;
            fromDate = ((OnceTimeSlot) period).getStartDate();
            toDate = ((OnceTimeSlot) period).getEndDate();
        } else if (period instanceof MonthlyTimeSlot) {
            MonthlyTimeSlot monthly = (MonthlyTimeSlot) period;
            // buildPeriod writes monthly by date as months 1 to 12, so that span is read back as
            // monthly by date; any other span is yearly. A yearly period set from January to
            // December therefore reloads as monthly by date.
            if (monthly.getStartMonth() == 1 && monthly.getEndMonth() == 12) {
                repeat = REPEAT_MONTHLY_BY_DATE;
                monthFromDay = monthly.getStartDay();
                monthToDay = monthly.getEndDay();
            } else {
                repeat = REPEAT_YEARLY;
                yearFromMonth = monthly.getStartMonth();
                yearFromDay = monthly.getStartDay();
                yearToMonth = monthly.getEndMonth();
                yearToDay = monthly.getEndDay();
            }
        } else if (period instanceof DateRangeSlot) {
            // A DateRangeSlot holds whole months, so the days become the 1st and the last day of
            // the end month; for example, an end month of 2 gives day 29 from daysInMonth.
            repeat = REPEAT_YEARLY;
            yearFromMonth = ((DateRangeSlot) period).getStartMonth();
            yearFromDay = 1;
            yearToMonth = ((DateRangeSlot) period).getEndMonth();
            yearToDay = daysInMonth(yearToMonth);
        } else if (period instanceof MonthlyByAppearanceRule) {
            repeat = REPEAT_MONTHLY_BY_APPEARANCE;
            // Copied, so later toggles do not change the array of the loaded period.
            days = copyOf(((MonthlyByAppearanceRule) period).getDaysOfWeek());
            appearanceIndex = ((MonthlyByAppearanceRule) period).getAppearanceIndex();
        } else if (period instanceof WeekdayTimeSlot) {
            repeat = REPEAT_WEEKLY;
            days = copyOf(((WeekdayTimeSlot) period).getDaysOfWeek());
        } else {
            // Any other type, BasicTimeSlot included, is treated as daily.
            repeat = REPEAT_DAILY;
        }
    }

    @Override
    public void start() {
        view.setEditText(title);
        showValues();
        // Disabling comes after every value is set, so a read-only dialog still shows the full
        // period.
        if (readOnly) {
            view.disableClickables();
        }
    }

    /** Pushes every panel's fields and shows the panel of the repeat kind. */
    private void showValues() {
        // repeat indexes the array directly, so a value outside 0 to 5 would throw here.
        view.setRepeatText(context.getResources().getStringArray(R.array.time_period_repeats)[repeat]);
        // All panels get the same two strings, because the from and to times are shared by every
        // kind.
        String from = formatTime(fromTime);
        String to = formatTime(toTime);
        view.setDailyFrom(from);
        view.setDailyTo(to);
        view.setDailyAllDay(allDay);
        view.setWeeklyFrom(from);
        view.setWeeklyTo(to);
        view.setWeeklyAllDay(allDay);
        // The same days array feeds both the weekly and the monthly-by-appearance panels, as both
        // kinds read it.
        view.setWeeklyDays(days);
        view.setMonthlyByDateFromTime(from);
        view.setMonthlyByDateToTime(to);
        view.setMonthlyByDateFromDay(String.valueOf(monthFromDay));
        view.setMonthlyByDateToDay(String.valueOf(monthToDay));
        view.setMonthlyByAppearanceFrom(from);
        view.setMonthlyByAppearanceTo(to);
        view.setMonthlyByAppearanceAllDay(allDay);
        view.setAppearance(context.getResources().getStringArray(R.array.appearances_for_display)[appearanceIndex]);
        view.setMonthlyDays(days);
        view.setYearlyFromTime(from);
        view.setYearlyToTime(to);
        view.setYearlyFromDate(AppUtils.formatMonthDay(yearFromMonth, yearFromDay));
        view.setYearlyToDate(AppUtils.formatMonthDay(yearToMonth, yearToDay));
        view.setOnceFromTime(from);
        view.setOnceToTime(to);
        view.setOnceFromDate(AppUtils.formatDateLong(fromDate));
        view.setOnceToDate(AppUtils.formatDateLong(toDate));
        view.setOnceAllDay(allDay);
        // default covers daily as well as any value without its own case.
        switch (repeat) {
            case REPEAT_WEEKLY:
                view.showWeeklyPanel();
                break;
            case REPEAT_MONTHLY_BY_DATE:
                view.showMonthlyByDatePanel();
                break;
            case REPEAT_MONTHLY_BY_APPEARANCE:
                view.showMonthlyByAppearancePanel();
                break;
            case REPEAT_YEARLY:
                view.showYearlyPanel();
                break;
            case REPEAT_ONCE:
                view.showOncePanel();
                break;
            default:
                view.showDailyPanel();
                break;
        }
    }

    private String formatTime(long time) {
        // Times here are durations since midnight, not dates.
        return AppUtils.formatTimeLocalized(context, time);
    }

    @Override
    public void onTitleChanged(String title) {
        this.title = title;
    }

    @Override
    public void pickRepeat() {
        String[] repeats = context.getResources().getStringArray(R.array.time_period_repeats);
        new AlertDialog.Builder(context)
                .setSingleChoiceItems(repeats, repeat, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the kind changes; the other kinds' fields are kept, so switching
                        // back shows their earlier values. showValues then swaps the visible
                        // panel.
                        repeat = which;
                        showValues();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void pickTime(FragmentManager fragmentManager, final TextView from, final TextView to,
                         final SwitchCompat allDaySwitch, final CompoundButton.OnCheckedChangeListener allDayListener,
                         final boolean isFrom) {
        long current = isFrom ? fromTime : toTime;
        // The duration is split into the picker's hour and minute; for example 34,200,000 ms gives
        // toHours 9 and toMinutes 570 % 60 = 30, that is 09:30.
        int hour = (int) TimeUnit.MILLISECONDS.toHours(current);
        int minute = (int) (TimeUnit.MILLISECONDS.toMinutes(current) % 60);
        TimePickerDialog picker = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePickerDialog dialog, int hourOfDay, int minuteOfHour, int second) {
                // The picker's seconds are dropped; times are kept to the minute.
                long time = AppUtils.toDurationMillis(hourOfDay, minuteOfHour);
                if (isFrom) {
                    fromTime = time;
                    from.setText(formatTime(time));
                } else {
                    toTime = time;
                    to.setText(formatTime(time));
                }
                // The shared flag is cleared even for a panel passed without a switch.
                allDay = false;
                if (allDaySwitch != null && allDaySwitch.isChecked()) {
                    // Without its listener, unchecking keeps the time just picked.
                    allDaySwitch.setOnCheckedChangeListener(null);
                    allDaySwitch.setChecked(false);
                    allDaySwitch.setOnCheckedChangeListener(allDayListener);
                }
            }
        }, hour, minute, DateFormat.is24HourFormat(context));
        picker.show(fragmentManager, PICKER_TAG);
    }

    @Override
    public void pickDate(FragmentManager fragmentManager, final TextView from, final TextView to,
                         final boolean isFrom, final boolean isOnce) {
        Calendar calendar = Calendar.getInstance();
        if (isOnce) {
            // The once kind keeps whole dates as milliseconds, so the picker opens on the stored
            // date directly.
            calendar.setTimeInMillis(isFrom ? fromDate : toDate);
        } else {
            int month = isFrom ? yearFromMonth : yearToMonth;
            // The day is set to 1 before the month changes, so a day such as the 31st cannot roll
            // over into the next month (today Jan 31 moved to February would otherwise land in
            // March).
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.MONTH, month - 1);
            // The stored day is clamped to the month's length in the current year; for example,
            // Feb 29 opens as Feb 28 in a non-leap year.
            calendar.set(Calendar.DAY_OF_MONTH, Math.min(isFrom ? yearFromDay : yearToDay,
                    calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        }
        DatePickerDialog picker = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                String text;
                if (isOnce) {
                    // The picker's month counts from 0, so +1 gives the 1 to 12 that toDateMillis
                    // and the yearly fields use.
                    long date = AppUtils.toDateMillis(year, monthOfYear + 1, dayOfMonth);
                    if (isFrom) fromDate = date;
                    else toDate = date;
                    text = AppUtils.formatDateLong(date);
                } else {
                    if (isFrom) {
                        yearFromMonth = monthOfYear + 1;
                        yearFromDay = dayOfMonth;
                    } else {
                        yearToMonth = monthOfYear + 1;
                        yearToDay = dayOfMonth;
                    }
                    text = AppUtils.formatMonthDay(monthOfYear + 1, dayOfMonth);
                }
                (isFrom ? from : to).setText(text);
            }
        }, calendar);
        picker.show(fragmentManager, PICKER_TAG);
    }

    @Override
    public void pickMonthDay(final boolean isFrom) {
        // Entry i is day i + 1, so the checked item is the stored day minus 1.
        final String[] monthDays = new String[31];
        for (int i = 0; i < monthDays.length; i++) {
            monthDays[i] = String.valueOf(i + 1);
        }
        new AlertDialog.Builder(context)
                .setSingleChoiceItems(monthDays, (isFrom ? monthFromDay : monthToDay) - 1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (isFrom) {
                                    monthFromDay = which + 1;
                                    view.setMonthlyByDateFromDay(monthDays[which]);
                                } else {
                                    monthToDay = which + 1;
                                    view.setMonthlyByDateToDay(monthDays[which]);
                                }
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    @Override
    public void pickAppearance() {
        // The same array that showValues indexes, so the list position and appearanceIndex match.
        final String[] appearances = context.getResources().getStringArray(R.array.appearances_for_display);
        new AlertDialog.Builder(context)
                .setSingleChoiceItems(appearances, appearanceIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        appearanceIndex = which;
                        view.setAppearance(appearances[which]);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void toggleDay(int dayIndex, TextView dayView) {
        // A day never set counts as off.
        boolean picked = !days.get(dayIndex, false);
        // Writes into the shared days array, so the weekly and appearance kinds see the same
        // choice.
        days.put(dayIndex, picked);
        dayView.setSelected(picked);
    }

    @Override
    public void onAllDayToggled(boolean isAllDay, TextView from, TextView to) {
        allDay = isAllDay;
        // Turning all day off leaves the 00:00 to 23:59 times in place until a time is picked.
        if (isAllDay) {
            fromTime = 0;
            // 23:59 as a duration is 82,800,000 + 3,540,000 = 86,340,000 ms.
            toTime = AppUtils.toDurationMillis(23, 59);
            from.setText(formatTime(fromTime));
            to.setText(formatTime(toTime));
        }
    }

    @Override
    public void add() {
        // When read-only or without a listener, closing the dialog reports nothing.
        if (!readOnly && listener != null) {
            listener.onPeriodCreated(buildPeriod());
        }
    }

    @Override
    public void edit() {
        if (!readOnly && listener != null) {
            listener.onPeriodUpdated(position, buildPeriod());
        }
    }

    @Override
    public void delete() {
        if (!readOnly && listener != null) {
            listener.onPeriodRemoved(position);
        }
    }

    /** The period of the chosen repeat kind, from the fields. */
    public SlotDetail buildPeriod() {
        // Only the fields of the chosen kind are used; those of other kinds are ignored. The days
        // array is copied, so later toggles do not change a period already built.
        switch (repeat) {
            case REPEAT_WEEKLY:
                return new WeekdayTimeSlot(title, description, fromTime, toTime, copyOf(days));
            case REPEAT_MONTHLY_BY_DATE:
                // Months 1 to 12 are what load uses to tell monthly by date apart from yearly.
                return new MonthlyTimeSlot(title, description, fromTime, toTime, 1, 12, monthFromDay, monthToDay);
            case REPEAT_MONTHLY_BY_APPEARANCE:
                return new MonthlyByAppearanceRule(title, description, fromTime, toTime, copyOf(days), appearanceIndex);
            case REPEAT_YEARLY:
                // Whole months become a DateRangeSlot: for example, March 1 to June 30 gives
                // DateRangeSlot(3, 6), while March 2 to June 30 gives a MonthlyTimeSlot. February
                // ending on the 28th stays a MonthlyTimeSlot, since daysInMonth gives 29.
                if (yearFromDay == 1 && yearToDay >= daysInMonth(yearToMonth)) {
                    return new DateRangeSlot(title, description, fromTime, toTime, yearFromMonth, yearToMonth);
                }
                return new MonthlyTimeSlot(title, description, fromTime, toTime, yearFromMonth, yearToMonth,
                        yearFromDay, yearToDay);
            case REPEAT_ONCE:
                return new OnceTimeSlot(title, description, fromTime, toTime, fromDate, toDate);
            default:
                return new BasicTimeSlot(title, description, fromTime, toTime);
        }
    }

    /** Days of a month (1 to 12), February with 29. */
    private static int daysInMonth(int month) {
        Calendar calendar = Calendar.getInstance();
        // clear removes the time fields, and 2000 is a leap year, so month 2 gives 29 and month 4
        // gives 30.
        calendar.clear();
        calendar.set(2000, month - 1, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Always returns entries 0 to 6, each set explicitly to true or false; a null source gives all
     * false.
     */
    private static SparseBooleanArray copyOf(SparseBooleanArray source) {
        SparseBooleanArray copy = new SparseBooleanArray(7);
        for (int i = 0; i < 7; i++) {
            copy.put(i, source != null && source.get(i, false));
        }
        return copy;
    }
}
