package unnamed;

import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;

/**
 * User actions of the time period editor dialog ({@link TimePeriodEditorFragment}), handled by
 * {@link TimePeriodEditorPresenter}. start() pushes the period being edited to the view.
 */
public interface TimePeriodPresenter extends BasePresenter {

    void onTitleChanged(String title);

    /** Lets the user choose the repeat kind, which picks the panel shown. */
    void pickRepeat();

    /**
     * Picks the From (isFrom) or To time of the visible panel. A picked time ends all day: the
     * switch, when the panel has one, is cleared without calling its listener.
     */
    void pickTime(FragmentManager fragmentManager, TextView from, TextView to, SwitchCompat allDaySwitch,
                  CompoundButton.OnCheckedChangeListener allDayListener, boolean isFrom);

    /** Picks a date: with the year for the once panel (isOnce), month and day for yearly. */
    void pickDate(FragmentManager fragmentManager, TextView from, TextView to, boolean isFrom, boolean isOnce);

    /** Picks the From or To day of the month. */
    void pickMonthDay(boolean isFrom);

    /** Picks which appearance in the month (first, second, ..., last) of the chosen weekdays. */
    void pickAppearance();

    /** Day 0 (Sunday) to 6 (Saturday) is switched on or off; the day's view shows it selected. */
    void toggleDay(int dayIndex, TextView dayView);

    void onAllDayToggled(boolean isAllDay, TextView from, TextView to);

    void add();

    void edit();

    void delete();
}
