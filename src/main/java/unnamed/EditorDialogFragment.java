/*
 * Builds its dialog in code: a kind spinner whose positions are KIND_DIAL, KIND_VOICEMAIL and
 * KIND_DISCONNECT, a phone number field with "my extension" and anonymous checkboxes, and a
 * greeting spinner. showKind shows only the fields that belong to the chosen kind. The presenter
 * must be set with setPresenter before the dialog is created. It gets start() once every view
 * exists, so it can fill them through showEntry. Save hands the raw field values and spinner
 * positions to presenter.onSave. Delete, which is offered only outside add mode, calls onDelete,
 * and Cancel just closes the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import welsanor.com.root.R;

/**
 * Dialog that adds or edits one routing step of a status: dial a number (or the user's own
 * extension), voicemail with a greeting, or disconnect. Its {@link StatusEditorDialog} turns the
 * choice into the step; in add mode there is no delete button.
 */
public class EditorDialogFragment extends DialogFragment {

    public static final String DIALOG_TAG = "EditorDialogFragment";
    /**
     * newInstance stores the add-mode flag under this key, and isAddMode reads it back.
     */
    private static final String ARG_ADD_MODE = "add_mode";

    /** Positions of the step kinds in the kind spinner. */
    public static final int KIND_DIAL = 0;
    public static final int KIND_VOICEMAIL = 1;
    public static final int KIND_DISCONNECT = 2;

    /**
     * The presenter is held only in this field, not in the arguments, and each use below checks it
     * for null first.
     */
    public StatusEditorDialog presenter;
    public Spinner kindSpinner;
    public EditText numberEdit;
    public CheckBox selfCheck;
    public CheckBox anonymousCheck;
    public Spinner greetingSpinner;

    public static EditorDialogFragment newInstance(boolean isAddScheduleMode) {
        EditorDialogFragment fragment = new EditorDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_ADD_MODE, isAddScheduleMode);
        fragment.setArguments(args);
        return fragment;
    }

    public void setPresenter(StatusEditorDialog presenter) {
        this.presenter = presenter;
    }

    public boolean isAddMode() {
        // Without arguments or a stored flag, the dialog counts as add mode, so it shows no delete
        // button.
        return getArguments() == null || getArguments().getBoolean(ARG_ADD_MODE, true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; at a density of 2.0 this gives 32 px. The bottom padding is 0.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, 0);

        kindSpinner = new Spinner(requireContext());
        // The order of these labels must match the KIND_ constants, because showKind, showEntry
        // and onSave all use spinner positions as kinds.
        ArrayAdapter<String> kinds = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item,
                new String[]{getString(R.string.dial_to), getString(R.string.voice_mail),
                        getString(R.string.settings_disconnect_call)});
        kinds.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        kindSpinner.setAdapter(kinds);
        layout.addView(kindSpinner);

        numberEdit = new EditText(requireContext());
        numberEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        layout.addView(numberEdit);
        selfCheck = new CheckBox(requireContext());
        selfCheck.setText(R.string.settings_my_extension);
        layout.addView(selfCheck);
        anonymousCheck = new CheckBox(requireContext());
        anonymousCheck.setText(R.string.settings_send_anonymous);
        layout.addView(anonymousCheck);

        greetingSpinner = new Spinner(requireContext());
        // Positions in R.array.greetings serve as greeting indices both ways: onSave receives the
        // selected position, and showEntry selects GreetingStatus.getGreetingIndex.
        ArrayAdapter<CharSequence> greetings = ArrayAdapter.createFromResource(requireContext(), R.array.greetings,
                android.R.layout.simple_spinner_item);
        greetings.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        greetingSpinner.setAdapter(greetings);
        layout.addView(greetingSpinner);

        kindSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This fires on user choices and also on setSelection calls from showEntry, so the
                // visible fields follow the kind either way.
                showKind(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        selfCheck.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                // Checking "my extension" only disables the number field; its text is kept and
                // still passed to onSave.
                numberEdit.setEnabled(!isChecked);
            }
        });
        // Puts the fields in the dial state before any selection event arrives, because position 0
        // is the spinner's initial choice.
        showKind(KIND_DIAL);
        // Runs after all views exist, so the presenter can call showEntry. It runs again each time
        // the dialog is created.
        if (presenter != null) presenter.start();

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setView(layout)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (presenter != null) {
                            // The number text is passed even when the field is hidden or disabled;
                            // the presenter decides what to use for the chosen kind.
                            presenter.onSave(kindSpinner.getSelectedItemPosition(), numberEdit.getText().toString(),
                                    selfCheck.isChecked(), anonymousCheck.isChecked(),
                                    greetingSpinner.getSelectedItemPosition());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        // Only edit mode gets the neutral Delete button.
        if (!isAddMode()) {
            builder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (presenter != null) presenter.onDelete();
                }
            });
        }
        return builder.create();
    }

    public final void showKind(int kind) {
        // For example, KIND_DISCONNECT (2) hides every field, and KIND_VOICEMAIL (1) shows only
        // the greeting spinner.
        int dial = kind == KIND_DIAL ? View.VISIBLE : View.GONE;
        numberEdit.setVisibility(dial);
        selfCheck.setVisibility(dial);
        anonymousCheck.setVisibility(dial);
        greetingSpinner.setVisibility(kind == KIND_VOICEMAIL ? View.VISIBLE : View.GONE);
    }

    /** Fills the fields from the step being edited. */
    public void showEntry(ScheduleEntry entry) {
        // Only the number, self and anonymous flags of a DialStep are shown. An entry of any other
        // type leaves the fields as they are.
        if (entry instanceof DialStep) {
            DialStep step = (DialStep) entry;
            kindSpinner.setSelection(KIND_DIAL);
            numberEdit.setText(step.getNumber());
            selfCheck.setChecked(step.isSelf);
            anonymousCheck.setChecked(step.canSendAnonymous);
            showKind(KIND_DIAL);
        } else if (entry instanceof GreetingStatus) {
            kindSpinner.setSelection(KIND_VOICEMAIL);
            greetingSpinner.setSelection(((GreetingStatus) entry).getGreetingIndex());
            showKind(KIND_VOICEMAIL);
        } else if (entry instanceof DisconnectStatus) {
            kindSpinner.setSelection(KIND_DISCONNECT);
            showKind(KIND_DISCONNECT);
        }
    }
}
