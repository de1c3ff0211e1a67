/*
 * Builds the override dialog in code: a status spinner that the presenter fills later, and two
 * buttons showing the start and end date-times. Each button opens a date picker and then a time
 * picker. The start defaults to the moment the fragment is created and the end to 23:59 of that
 * day. OK hands the chosen spinner position and both calendars to the presenter, which closes the
 * dialog only after the override succeeds.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import welsanor.com.root.R;

/**
 * Dialog of today's schedule screen that overrides the schedule: the status to use and when the
 * override starts and ends (now until the end of today unless changed). Its
 * {@link OverrideDialogPresenter} loads the statuses and sends the override.
 */
public class OverrideDialogFragment extends DialogFragment {

    public static final String TAG = "OverrideDialogFragment";

    /**
     * Set by OverrideDialogPresenter's constructor; it is null until then, and every use here
     * checks for null first.
     */
    public OverrideDialogPresenter presenter;
    /**
     * Backing list of statusAdapter; showStatuses replaces its contents in place so the adapter
     * built over it sees the change.
     */
    public final List<String> statusNames = new ArrayList<>();
    public ArrayAdapter<String> statusAdapter;
    public Spinner statusSpinner;
    public Button startButton;
    public Button endButton;
    /**
     * Both calendars take the time the fragment is created; onCreateDialog then moves only end's
     * hour and minute.
     */
    public final Calendar start = Calendar.getInstance();
    public final Calendar end = Calendar.getInstance();

    public static OverrideDialogFragment newInstance() {
        return new OverrideDialogFragment();
    }

    public void setPresenter(OverrideDialogPresenter presenter) {
        this.presenter = presenter;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only hour and minute change, so end stays on the creation day and keeps its seconds. For
        // example, a dialog built at 14:37 ends at 23:59 the same day.
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16dp converted to pixels, e.g. 32 px at density 2.0. The bottom is left at 0 because the
        // dialog's buttons follow.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, 0);

        statusSpinner = new Spinner(requireContext());
        // The adapter wraps statusNames directly, so later edits to that list appear after
        // notifyDataSetChanged.
        statusAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, statusNames);
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statusSpinner.setAdapter(statusAdapter);
        layout.addView(statusSpinner);

        startButton = new Button(requireContext());
        endButton = new Button(requireContext());
        layout.addView(startButton);
        layout.addView(endButton);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDateTime(start);
            }
        });
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDateTime(end);
            }
        });
        // Fills both buttons with the initial times; this must come after both buttons exist,
        // since showTimes writes to each.
        showTimes();

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.addOverride)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The dialog stays open until the override is sent, so a failure can be shown in it.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            // getButton only returns the button once the dialog is shown, so the OK click handler
            // is replaced here rather than in the builder.
            @Override
            public void onShow(DialogInterface d) {
                ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (presenter != null) {
                            // An out-of-range position, such as the spinner's -1 while no statuses
                            // are loaded, is ignored by onApply.
                            presenter.onApply(statusSpinner.getSelectedItemPosition(), start, end);
                        }
                    }
                });
            }
        });
        // Loading starts only after the spinner and its adapter exist, so statuses delivered at
        // once land in the adapter.
        if (presenter != null) presenter.start();
        return dialog;
    }

    /**
     * Edits target in two steps: the date picker sets year, month and day, then the time picker,
     * opened at target's current hour and minute, sets those. The buttons refresh only after the
     * time is chosen, so the date already written into target is not shown until then.
     */
    public final void pickDateTime(final Calendar target) {
        new DatePickerDialog(requireContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker's month is zero-based like Calendar.MONTH, so it is passed on
                // unchanged.
                target.set(year, month, dayOfMonth);
                new TimePickerDialog(requireContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        target.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        target.set(Calendar.MINUTE, minute);
                        showTimes();
                    }
                }, target.get(Calendar.HOUR_OF_DAY), target.get(Calendar.MINUTE),
                        DateFormat.is24HourFormat(requireContext())).show();
            }
        }, target.get(Calendar.YEAR), target.get(Calendar.MONTH), target.get(Calendar.DAY_OF_MONTH)).show();
    }

    public final void showTimes() {
        // Medium-length date with short time, in the device locale.
        java.text.DateFormat format = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT);
        startButton.setText(format.format(start.getTime()));
        endButton.setText(format.format(end.getTime()));
    }

    /** Also true while the dialog is being built, so a load answered at once from the cache shows. */
    public boolean isActive() {
        return isAdded();
    }

    public void showStatuses(List<String> names) {
        statusNames.clear();
        statusNames.addAll(names);
        // The adapter is null before onCreateDialog; the list is still filled and shows once the
        // adapter is built over it.
        if (statusAdapter != null) statusAdapter.notifyDataSetChanged();
    }

    public void showError(String message) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
    }
}
