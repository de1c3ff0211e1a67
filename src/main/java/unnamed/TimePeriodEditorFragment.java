/*
 * Shows a dialog for adding or editing a time period and acts as the passive view for a
 * TimePeriodPresenter. onCreateDialog inflates a title view holding an editable name and a content
 * view with six recurrence panels: daily, weekly, monthly by date, monthly by appearance, yearly
 * and once. It caches their views in fields and wires each click, switch toggle and text change to
 * a presenter call. The presenter drives the screen back through the setters, the show...Panel
 * methods and disableClickables. setPresenter must be called before onStart, because onStart calls
 * presenter.start() and every listener reads the field when it fires.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.welsanor.settings.R;
import androidx.core.content.ContextCompat;

/**
 * Concrete subclasses supply only two colour resource ids; for either getter, 0 falls back to
 * black.
 */
public abstract class TimePeriodEditorFragment extends DialogFragment implements TimePeriodEditorView {

    public static final String TAG = TimePeriodEditorFragment.class.getSimpleName();
    /**
     * Set only through setPresenter and null until then. Every anonymous listener built in the
     * bind methods reads this field at the moment it fires, not when it is created.
     */
    private TimePeriodPresenter presenter;
    /**
     * Assigned in onCreateDialog after updateDialog has styled it, and returned from there to the
     * DialogFragment.
     */
    private AlertDialog dialog;
    private AppCompatEditText edtTimePeriod;
    private RelativeLayout rlRepeat;
    private ImageView ivRepeat;
    private TextView tvRepeat;
    private RelativeLayout rlDailyFrom;
    private RelativeLayout rlDailyTo;
    private TextView tvDailyFrom;
    private TextView tvDailyTo;
    private SwitchCompat scDailyAllDay;
    /**
     * Kept in a field because the same instance is both registered on scDailyAllDay and handed to
     * presenter.pickTime together with that switch.
     */
    private CompoundButton.OnCheckedChangeListener dailyAllDayListener;
    private RelativeLayout rlWeeklyFrom;
    private RelativeLayout rlWeeklyTo;
    private TextView tvWeeklyFrom;
    private TextView tvWeeklyTo;
    private SwitchCompat scWeeklyAllDay;
    private CompoundButton.OnCheckedChangeListener weeklyAllDayListener;
    /**
     * Index 0 is Sunday through 6 Saturday. The same indexes are passed to presenter.toggleDay and
     * read back in setWeeklyDays.
     */
    private TextView[] weeklyDayViews;
    private RelativeLayout rlAppearance;
    private TextView tvAppearance;
    private RelativeLayout rlOnceFromTime;
    private RelativeLayout rlOnceToTime;
    private RelativeLayout rlOnceFromDate;
    private RelativeLayout rlOnceToDate;
    private TextView tvOnceFromTime;
    private TextView tvOnceToTime;
    private TextView tvOnceFromDate;
    private TextView tvOnceToDate;
    private SwitchCompat scOnceAllDay;
    private CompoundButton.OnCheckedChangeListener onceAllDayListener;
    private RelativeLayout rlYearlyFromTime;
    private RelativeLayout rlYearlyToTime;
    private RelativeLayout rlYearlyFromDate;
    private RelativeLayout rlYearlyToDate;
    private TextView tvYearlyFromTime;
    private TextView tvYearlyToTime;
    private TextView tvYearlyFromDate;
    private TextView tvYearlyToDate;
    private RelativeLayout rlMonthlyByDateFromTime;
    private RelativeLayout rlMonthlyByDateToTime;
    private RelativeLayout rlMonthlyByDateFromDay;
    private RelativeLayout rlMonthlyByDateToDay;
    private RelativeLayout rlMonthlyByAppearanceFrom;
    private RelativeLayout rlMonthlyByAppearanceTo;
    private TextView tvMonthlyByDateFromTime;
    private TextView tvMonthlyByDateToTime;
    private TextView tvMonthlyByDateFromDay;
    private TextView tvMonthlyByDateToDay;
    private TextView tvMonthlyByAppearanceFrom;
    private TextView tvMonthlyByAppearanceTo;
    private SwitchCompat scMonthlyByAppearanceAllDay;
    private CompoundButton.OnCheckedChangeListener monthlyByAppearanceAllDayListener;
    /**
     * Uses the same Sunday-first indexing as weeklyDayViews, but these labels belong to the
     * monthly-by-appearance panel and are filled by setMonthlyDays.
     */
    private TextView[] monthlyDayViews;
    private LinearLayout llDaily;
    private LinearLayout llWeekly;
    private LinearLayout llMonthlyByDate;
    private LinearLayout llMonthlyByAppearance;
    private LinearLayout llYearly;
    private LinearLayout llOnce;

    /**
     * Looks up the daily panel's views in the inflated content view and routes their events to the
     * presenter. Both time rows pass the same from/to label pair, switch and listener, and differ
     * only in the last flag: true for the from row, false for the to row.
     */
    private void bindDailyViews(View view) {
        rlDailyFrom = view.findViewById(R.id.rlDailyFrom);
        rlDailyTo = view.findViewById(R.id.rlDailyTo);
        tvDailyFrom = view.findViewById(R.id.tvDailyFrom);
        tvDailyTo = view.findViewById(R.id.tvDailyTo);
        scDailyAllDay = view.findViewById(R.id.scDailyAllDay);
        // Fires for any change of the switch, whether from a tap or from setDailyAllDay calling
        // setChecked, and hands both time labels to onAllDayToggled.
        dailyAllDayListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                presenter.onAllDayToggled(isChecked, tvDailyFrom, tvDailyTo);
            }
        };
        rlDailyFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.pickTime(getParentFragmentManager(), tvDailyFrom, tvDailyTo, scDailyAllDay,
                        dailyAllDayListener, true);
            }
        });
        rlDailyTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.pickTime(getParentFragmentManager(), tvDailyFrom, tvDailyTo, scDailyAllDay,
                        dailyAllDayListener, false);
            }
        });
        // Attached only after the listener exists. Any setChecked call made once the presenter
        // starts therefore already reaches onAllDayToggled.
        scDailyAllDay.setOnCheckedChangeListener(dailyAllDayListener);
    }

    /**
     * Builds the weekly panel the same way as the daily one, and adds seven day labels that toggle
     * individually through the presenter.
     */
    private void bindWeeklyViews(View view) {
        rlWeeklyFrom = view.findViewById(R.id.rlWeeklyFrom);
        rlWeeklyTo = view.findViewById(R.id.rlWeeklyTo);
        tvWeeklyFrom = view.findViewById(R.id.tvWeeklyFrom);
        tvWeeklyTo = view.findViewById(R.id.tvWeeklyTo);
        scWeeklyAllDay = view.findViewById(R.id.scWeeklyAllDay);
        // Fixed at seven entries; every loop over the day labels in this class assumes that
        // length.
        weeklyDayViews = new TextView[7];
        weeklyDayViews[0] = view.findViewById(R.id.tvSundayWeekly);
        weeklyDayViews[1] = view.findViewById(R.id.tvMondayWeekly);
        weeklyDayViews[2] = view.findViewById(R.id.tvTuesdayWeekly);
        weeklyDayViews[3] = view.findViewById(R.id.tvWednesdayWeekly);
        weeklyDayViews[4] = view.findViewById(R.id.tvThursdayWeekly);
        weeklyDayViews[5] = view.findViewById(R.id.tvFridayWeekly);
        weeklyDayViews[6] = view.findViewById(R.id.tvSaturdayWeekly);
        weeklyAllDayListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                presenter.onAllDayToggled(isChecked, tvWeeklyFrom, tvWeeklyTo);
            }
        };
        rlWeeklyFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.pickTime(getParentFragmentManager(), tvWeeklyFrom, tvWeeklyTo,
                        scWeeklyAllDay, weeklyAllDayListener, true);
            }
        });
        rlWeeklyTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.pickTime(getParentFragmentManager(), tvWeeklyFrom, tvWeeklyTo,
                        scWeeklyAllDay, weeklyAllDayListener, false);
            }
        });
        scWeeklyAllDay.setOnCheckedChangeListener(weeklyAllDayListener);
        // dayIndex is copied into a final local because the anonymous listener can capture only
        // effectively final values, and the loop variable i is not one.
        for (int i = 0; i < 7; i++) {
            final int dayIndex = i;
            weeklyDayViews[dayIndex].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is attached to the day label itself, so the cast to TextView
                    // always holds. The presenter receives that label along with its index, e.g.
                    // index 3 for the Wednesday label.
                    presenter.toggleDay(dayIndex, (TextView) v);
                }
            });
        }
    }

    /**
     * The monthly-by-date panel has no all-day switch, so both of its time rows pass null for the
     * switch and for the listener. Its day rows go to pickMonthDay, with true for the from row and
     * false for the to row.
     */
    private void bindMonthlyByDateViews(View view) {
        rlMonthlyByDateFromTime = view.findViewById(R.id.rlMonthlyByDateFromTime);
        rlMonthlyByDateToTime = view.findViewById(R.id.rlMonthlyByDateToTime);
        rlMonthlyByDateFromDay = view.findViewById(R.id.rlMonthlyByDateFromDay);
        rlMonthlyByDateToDay = view.findViewById(R.id.rlMonthlyByDateToDay);
        tvMonthlyByDateFromTime = view.findViewById(R.id.tvMonthlyByDateFromTime);
        tvMonthlyByDateToTime = view.findViewById(R.id.tvMonthlyByDateToTime);
        tvMonthlyByDateFromDay = view.findViewById(R.id.tvMonthlyByDateFromDay);
        tvMonthlyByDateToDay = view.findViewById(R.id.tvMonthlyByDateToDay);
        rlMonthlyByDateFromTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.pickTime(getParentFragmentManager(), tvMonthlyByDateFromTime, tvMonthlyByDateToTime, null, null, true);
            }
        });
        rlMonthlyByDateToTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.pickTime(getParentFragmentManager(), tvMonthlyByDateFromTime, tvMonthlyByDateToTime, null, null, false);
            }
        });
        rlMonthlyByDateFromDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.pickMonthDay(true);
            }
        });
        rlMonthlyByDateToDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.pickMonthDay(false);
            }
        });
    }

    /**
     * Builds the monthly-by-appearance panel: time rows tied to an all-day switch as in the weekly
     * panel, seven day labels using the same toggleDay call, and a row that opens pickAppearance.
     */
    private void bindMonthlyAppearanceViews(View view) {
        rlMonthlyByAppearanceFrom = view.findViewById(R.id.rlMonthlyByAppearanceFrom);
        rlMonthlyByAppearanceTo = view.findViewById(R.id.rlMonthlyByAppearanceTo);
        rlAppearance = view.findViewById(R.id.rlAppearance);
        tvMonthlyByAppearanceFrom = view.findViewById(R.id.tvMonthlyByAppearanceFrom);
        tvMonthlyByAppearanceTo = view.findViewById(R.id.tvMonthlyByAppearanceTo);
        tvAppearance = view.findViewById(R.id.tvAppearance);
        scMonthlyByAppearanceAllDay = view.findViewById(R.id.scMonthlyByAppearanceAllDay);
        monthlyDayViews = new TextView[7];
        monthlyDayViews[0] = view.findViewById(R.id.tvSundayMonthly);
        monthlyDayViews[1] = view.findViewById(R.id.tvMondayMonthly);
        monthlyDayViews[2] = view.findViewById(R.id.tvTuesdayMonthly);
        monthlyDayViews[3] = view.findViewById(R.id.tvWednesdayMonthly);
        monthlyDayViews[4] = view.findViewById(R.id.tvThursdayMonthly);
        monthlyDayViews[5] = view.findViewById(R.id.tvFridayMonthly);
        monthlyDayViews[6] = view.findViewById(R.id.tvSaturdayMonthly);
        monthlyByAppearanceAllDayListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                presenter.onAllDayToggled(isChecked, tvMonthlyByAppearanceFrom, tvMonthlyByAppearanceTo);
            }
        };
        rlMonthlyByAppearanceFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.pickTime(getParentFragmentManager(), tvMonthlyByAppearanceFrom,
                        tvMonthlyByAppearanceTo, scMonthlyByAppearanceAllDay,
                        monthlyByAppearanceAllDayListener, true);
            }
        });
        rlMonthlyByAppearanceTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.pickTime(getParentFragmentManager(), tvMonthlyByAppearanceFrom,
                        tvMonthlyByAppearanceTo, scMonthlyByAppearanceAllDay,
                        monthlyByAppearanceAllDayListener, false);
            }
        });
        rlAppearance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.pickAppearance();
            }
        });
        scMonthlyByAppearanceAllDay.setOnCheckedChangeListener(monthlyByAppearanceAllDayListener);
        for (int i = 0; i < 7; i++) {
            final int dayIndex = i;
            monthlyDayViews[dayIndex].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.toggleDay(dayIndex, (TextView) v);
                }
            });
        }
    }

    /**
     * As in the monthly-by-date panel, the yearly time rows pass null for both switch and
     * listener. Its date rows call pickDate with false as the last argument, where the once panel
     * passes true.
     */
    private void bindYearlyViews(View view) {
        rlYearlyFromTime = view.findViewById(R.id.rlYearlyFromTime);
        rlYearlyToTime = view.findViewById(R.id.rlYearlyToTime);
        rlYearlyFromDate = view.findViewById(R.id.rlYearlyFromDate);
        rlYearlyToDate = view.findViewById(R.id.rlYearlyToDate);
        tvYearlyFromTime = view.findViewById(R.id.tvYearlyFromTime);
        tvYearlyToTime = view.findViewById(R.id.tvYearlyToTime);
        tvYearlyFromDate = view.findViewById(R.id.tvYearlyFromDate);
        tvYearlyToDate = view.findViewById(R.id.tvYearlyToDate);
        rlYearlyFromTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.pickTime(getParentFragmentManager(), tvYearlyFromTime, tvYearlyToTime, null, null, true);
            }
        });

        rlYearlyToTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.pickTime(getParentFragmentManager(), tvYearlyFromTime, tvYearlyToTime, null, null, false);
            }
        });

        rlYearlyFromDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both date labels travel together on every call; only the fourth argument tells
                // the presenter which row was tapped.
                presenter.pickDate(getParentFragmentManager(), tvYearlyFromDate, tvYearlyToDate, true, false);
            }
        });
        rlYearlyToDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.pickDate(getParentFragmentManager(), tvYearlyFromDate, tvYearlyToDate, false, false);
            }
        });
    }

    /**
     * The once panel combines both kinds of row: time rows tied to scOnceAllDay and date rows that
     * call pickDate with true as the last argument.
     */
    private void bindOnceViews(View view) {
        rlOnceFromTime = view.findViewById(R.id.rlOnceFromTime);
        rlOnceToTime = view.findViewById(R.id.rlOnceToTime);
        rlOnceFromDate = view.findViewById(R.id.rlOnceFromDate);
        rlOnceToDate = view.findViewById(R.id.rlOnceToDate);
        tvOnceFromTime = view.findViewById(R.id.tvOnceFromTime);
        tvOnceToTime = view.findViewById(R.id.tvOnceToTime);
        tvOnceFromDate = view.findViewById(R.id.tvOnceFromDate);
        tvOnceToDate = view.findViewById(R.id.tvOnceToDate);
        scOnceAllDay = view.findViewById(R.id.scOnceAllDay);
        // The all-day switch hands onAllDayToggled the two time labels, never the date labels, so
        // toggling it leaves the dates as they are.
        onceAllDayListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                presenter.onAllDayToggled(isChecked, tvOnceFromTime, tvOnceToTime);
            }
        };
        rlOnceFromTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.pickTime(getParentFragmentManager(),
                        tvOnceFromTime,
                        tvOnceToTime,
                        scOnceAllDay,
                        onceAllDayListener,
                        true);
            }
        });
        rlOnceToTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.pickTime(getParentFragmentManager(),
                        tvOnceFromTime,
                        tvOnceToTime,
                        scOnceAllDay,
                        onceAllDayListener,
                        false);
            }
        });
        rlOnceFromDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.pickDate(getParentFragmentManager(),
                        tvOnceFromDate,
                        tvOnceToDate,
                        true, true);
            }
        });
        rlOnceToDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.pickDate(getParentFragmentManager(),
                        tvOnceFromDate,
                        tvOnceToDate,
                        false,
                        true);
            }
        });
        scOnceAllDay.setOnCheckedChangeListener(onceAllDayListener);
    }

    /**
     * Must be called before the fragment reaches onStart, because onStart and every listener read
     * this field without a null check.
     */
    @Override
    public void setPresenter(TimePeriodPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void setEditText(String newTitle) {
        // The title is shown as plain text. Setting it fires the TextWatcher added in
        // onCreateDialog, so the presenter gets onTitleChanged with the same text.
        edtTimePeriod.setText(newTitle);
    }

    @Override
    public void setRepeatText(String text) {
        tvRepeat.setText(text);
    }

    @Override
    public void setDailyFrom(String from) {
        tvDailyFrom.setText(from);
    }

    @Override
    public void setDailyTo(String to) {
        tvDailyTo.setText(to);
    }

    /**
     * CompoundButton.setChecked notifies its listener only when the state actually changes. A new
     * value therefore reaches presenter.onAllDayToggled through dailyAllDayListener, while
     * repeating the current value does nothing.
     */
    @Override
    public void setDailyAllDay(boolean isAllDay) {
        scDailyAllDay.setChecked(isAllDay);
    }

    @Override
    public void setWeeklyFrom(String from) {
        tvWeeklyFrom.setText(from);
    }

    @Override
    public void setWeeklyTo(String to) {
        tvWeeklyTo.setText(to);
    }

    @Override
    public void setWeeklyAllDay(boolean isAllDay) {
        scWeeklyAllDay.setChecked(isAllDay);
    }

    /**
     * SparseBooleanArray.get returns false for a missing key, so an empty array deselects all
     * seven labels, and keys outside 0 to 6 are never read. For example, keys 1 and 5 set to true
     * select only the Monday and Friday labels.
     */
    @Override
    public void setWeeklyDays(SparseBooleanArray daysPicked) {
        for (int i = 0; i < 7; i++) {
            weeklyDayViews[i].setSelected(daysPicked.get(i));
        }
    }

    @Override
    public void setAppearance(String format) {
        tvAppearance.setText(format);
    }

    @Override
    public void setOnceFromTime(String from) {
        tvOnceFromTime.setText(from);
    }

    @Override
    public void setOnceToTime(String to) {
        tvOnceToTime.setText(to);
    }

    @Override
    public void setOnceFromDate(String from) {
        tvOnceFromDate.setText(from);
    }

    @Override
    public void setOnceToDate(String to) {
        tvOnceToDate.setText(to);
    }

    @Override
    public void setOnceAllDay(boolean isAllDay) {
        // Like the other all-day setters, this triggers onceAllDayListener, and so the presenter,
        // only when the checked state changes.
        scOnceAllDay.setChecked(isAllDay);
    }

    @Override
    public void setYearlyFromTime(String from) {
        tvYearlyFromTime.setText(from);
    }

    @Override
    public void setYearlyToTime(String to) {
        tvYearlyToTime.setText(to);
    }

    @Override
    public void setYearlyFromDate(String from) {
        tvYearlyFromDate.setText(from);
    }

    @Override
    public void setYearlyToDate(String to) {
        tvYearlyToDate.setText(to);
    }

    @Override
    public void setMonthlyByDateFromTime(String from) {
        tvMonthlyByDateFromTime.setText(from);
    }

    @Override
    public void setMonthlyByDateToTime(String to) {
        tvMonthlyByDateToTime.setText(to);
    }

    @Override
    public void setMonthlyByDateFromDay(String from) {
        tvMonthlyByDateFromDay.setText(from);
    }

    @Override
    public void setMonthlyByDateToDay(String to) {
        tvMonthlyByDateToDay.setText(to);
    }

    @Override
    public void setMonthlyByAppearanceFrom(String from) {
        tvMonthlyByAppearanceFrom.setText(from);
    }

    @Override
    public void setMonthlyByAppearanceTo(String to) {
        tvMonthlyByAppearanceTo.setText(to);
    }

    @Override
    public void setMonthlyByAppearanceAllDay(boolean isAllDay) {
        scMonthlyByAppearanceAllDay.setChecked(isAllDay);
    }

    /**
     * Follows the same rule as setWeeklyDays: a missing key deselects its day label, and only keys
     * 0 to 6 are used.
     */
    @Override
    public void setMonthlyDays(SparseBooleanArray daysPicked) {
        for (int i = 0; i < 7; i++) {
            monthlyDayViews[i].setSelected(daysPicked.get(i));
        }
    }

    /**
     * After any of the six show...Panel methods, exactly one panel container is VISIBLE. GONE
     * removes the other panels from layout, so the dialog takes only the height of the shown
     * panel.
     */
    @Override
    public void showDailyPanel() {
        llDaily.setVisibility(View.VISIBLE);
        llWeekly.setVisibility(View.GONE);
        llMonthlyByDate.setVisibility(View.GONE);
        llMonthlyByAppearance.setVisibility(View.GONE);
        llYearly.setVisibility(View.GONE);
        llOnce.setVisibility(View.GONE);
    }

    @Override
    public void showWeeklyPanel() {
        llDaily.setVisibility(View.GONE);
        llWeekly.setVisibility(View.VISIBLE);
        llMonthlyByDate.setVisibility(View.GONE);
        llMonthlyByAppearance.setVisibility(View.GONE);
        llYearly.setVisibility(View.GONE);
        llOnce.setVisibility(View.GONE);
    }

    @Override
    public void showMonthlyByDatePanel() {
        llDaily.setVisibility(View.GONE);
        llWeekly.setVisibility(View.GONE);
        llMonthlyByDate.setVisibility(View.VISIBLE);
        llMonthlyByAppearance.setVisibility(View.GONE);
        llYearly.setVisibility(View.GONE);
        llOnce.setVisibility(View.GONE);
    }

    @Override
    public void showMonthlyByAppearancePanel() {
        llDaily.setVisibility(View.GONE);
        llWeekly.setVisibility(View.GONE);
        llMonthlyByDate.setVisibility(View.GONE);
        llMonthlyByAppearance.setVisibility(View.VISIBLE);
        llYearly.setVisibility(View.GONE);
        llOnce.setVisibility(View.GONE);
    }

    @Override
    public void showYearlyPanel() {
        llDaily.setVisibility(View.GONE);
        llWeekly.setVisibility(View.GONE);
        llMonthlyByDate.setVisibility(View.GONE);
        llMonthlyByAppearance.setVisibility(View.GONE);
        llYearly.setVisibility(View.VISIBLE);
        llOnce.setVisibility(View.GONE);
    }

    @Override
    public void showOncePanel() {
        llWeekly.setVisibility(View.GONE);
        llDaily.setVisibility(View.GONE);
        llMonthlyByDate.setVisibility(View.GONE);
        llMonthlyByAppearance.setVisibility(View.GONE);
        llYearly.setVisibility(View.GONE);
        llOnce.setVisibility(View.VISIBLE);
    }

    /**
     * Makes the dialog read-only: the title stops taking focus, and no row, switch or day label
     * reacts to taps, while the dialog's own buttons stay active. It must run after
     * onCreateDialog, because setOnClickListener in the bind methods marks a view clickable again.
     */
    @Override
    public void disableClickables() {
        edtTimePeriod.setFocusable(false);
        edtTimePeriod.setFocusableInTouchMode(false);
        rlRepeat.setClickable(false);
        rlDailyFrom.setClickable(false);
        rlDailyTo.setClickable(false);
        scDailyAllDay.setClickable(false);
        rlWeeklyFrom.setClickable(false);
        rlWeeklyTo.setClickable(false);
        scWeeklyAllDay.setClickable(false);
        for (int i = 0; i < 7; i++) {
            weeklyDayViews[i].setClickable(false);
        }
        rlMonthlyByDateFromTime.setClickable(false);
        rlMonthlyByDateToTime.setClickable(false);
        rlMonthlyByDateFromDay.setClickable(false);
        rlMonthlyByDateToDay.setClickable(false);
        rlMonthlyByAppearanceFrom.setClickable(false);
        rlMonthlyByAppearanceTo.setClickable(false);
        scMonthlyByAppearanceAllDay.setClickable(false);
        rlAppearance.setClickable(false);
        for (int i = 0; i < 7; i++) {
            monthlyDayViews[i].setClickable(false);
        }
        rlYearlyFromTime.setClickable(false);
        rlYearlyToTime.setClickable(false);
        rlYearlyFromDate.setClickable(false);
        rlYearlyToDate.setClickable(false);
        rlOnceFromTime.setClickable(false);
        rlOnceToTime.setClickable(false);
        rlOnceFromDate.setClickable(false);
        rlOnceToDate.setClickable(false);
        scOnceAllDay.setClickable(false);
    }

    /**
     * Applies the button colouring, makes the fragment non-cancelable so that neither back press
     * nor an outside tap closes it, and sets a rounded window background. It returns the same
     * dialog so the call can wrap builder.create().
     */
    private Dialog updateDialog(AlertDialog dialog) {
        updateColor(dialog);
        setCancelable(false);
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(R.drawable.dialog_rounded_bg);
        return dialog;
    }

    private void updateColor(final AlertDialog dialog) {
        // An AlertDialog's buttons are created only when it is shown, so colouring is deferred to
        // the show listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButtonColor is used as a colour resource id. A subclass returning 0 gets
                // android.R.color.black; any other value is resolved through
                // ContextCompat.getColor.
                final int buttonColor = getButtonColor() == 0 ? android.R.color.black : getButtonColor();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(requireContext(), buttonColor));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(requireContext(), buttonColor));
                // The neutral button is coloured here even when no delete button was added to the
                // builder.
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(requireContext(), buttonColor));
                // Allow the soft keyboard for the title field inside the dialog
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        });
    }

    /**
     * onCreateDialog has already run by this point, so every view field is assigned when
     * presenter.start() calls back into the setters. start() is called again each time the
     * fragment starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        presenter.start();
    }

    /**
     * Colour resource id for the positive, negative and neutral buttons; 0 means black.
     */
    protected abstract int getButtonColor();

    /**
     * Colour resource id used to tint the repeat and appearance icons; 0 means black.
     */
    protected abstract int getIconColor();

    /**
     * Inflates both layouts without a parent, builds the dialog around them, then looks up the
     * views and attaches listeners. Creating the dialog before the lookups works because every
     * view comes from the already inflated title and content views.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater factory = LayoutInflater.from(requireContext());
        final View customTitleView = factory.inflate(R.layout.dialog_title_time_period, null);
        final View contentView = factory.inflate(R.layout.fragment_time_period_editor, null);

        // true when a new time period is being added, false when an existing one is edited
        final boolean addOrEdit = requireArguments()
                .getBoolean("com.welsanor.settings.timelot.timeperiod.FrsipTimePeriodEditorFragment.ADD_OR_EDIT");

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setCustomTitle(customTitleView)
                .setView(contentView)
                .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button commits the period: add() for a new period, edit()
                        // for an existing one, then closes the dialog.
                        if (addOrEdit) presenter.add();
                        else presenter.edit();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // Delete is offered only while editing, as the neutral button, so a new period shows just
        // Done and Cancel.
        if (!addOrEdit)
            builder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    presenter.delete();
                    dialog.dismiss();
                }
            });
        // builder.create() returns an AlertDialog, so casting the Dialog returned by updateDialog
        // back to AlertDialog always holds.
        dialog = (AlertDialog) updateDialog(builder.create());

        rlRepeat = contentView.findViewById(R.id.rlRepeat);
        ivRepeat = contentView.findViewById(R.id.ivRepeat);
        tvRepeat = contentView.findViewById(R.id.tvRepeat);
        llDaily = contentView.findViewById(R.id.llDaily);
        llWeekly = contentView.findViewById(R.id.llWeekly);
        llMonthlyByDate = contentView.findViewById(R.id.llMonthlyByDate);
        llMonthlyByAppearance = contentView.findViewById(R.id.llMonthlyByAppearance);
        llYearly = contentView.findViewById(R.id.llYearly);
        llOnce = contentView.findViewById(R.id.llOnce);
        edtTimePeriod = customTitleView.findViewById(R.id.edtTimePeriod);

        // Same 0-to-black fallback as the button colour, applied once here to both icons.
        final int iconColor = getIconColor() == 0 ? android.R.color.black : getIconColor();
        ivRepeat.setColorFilter(ContextCompat.getColor(requireContext(), iconColor));
        ImageView ivAppearance = contentView.findViewById(R.id.ivAppearance);
        ivAppearance.setColorFilter(ContextCompat.getColor(requireContext(), iconColor));

        // All six bind methods run here, before onStart, so each field touched by the setters and
        // by disableClickables is assigned before the presenter can call them.
        bindDailyViews(contentView);
        bindWeeklyViews(contentView);
        bindMonthlyByDateViews(contentView);
        bindMonthlyAppearanceViews(contentView);
        bindYearlyViews(contentView);
        bindOnceViews(contentView);
        // beforeTextChanged and onTextChanged stay empty; only the finished text is reported.
        edtTimePeriod.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // toString drops any spans from the title; the presenter receives plain
                // characters only.
                presenter.onTitleChanged(s.toString());
            }
        });
        // This row only asks the presenter to pick a repeat mode. Nothing in this class switches
        // panels by itself; that happens only when the presenter calls a show...Panel method.
        rlRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.pickRepeat();
            }
        });

        // DialogFragment shows this dialog, and the show listener set in updateColor then colours
        // its buttons and lets the soft keyboard reach the title field.
        return dialog;
    }
}
