/*
 * Edits one routing step in place: onCreate loads the step's dial and voicemail values into the
 * views and keeps a working copy of its other numbers; the panel left visible decides whether save
 * writes a dial step or a voicemail step. Save, discard and delete each change
 * StatusManager.stepList and the shared flags of StepsActivity before the screen finishes, so the
 * steps screen sees the result when it resumes. When the status is not editable, every input
 * except Discard is disabled, so the user can only leave.
 */
package org.linphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import welsanor.com.root.R;

import unnamed.RoutingStep;

/**
 * Edits one routing step of the status being edited: StepsActivity.currentStep (a new step already
 * in StatusManager.stepList when StepsActivity.addingStep, else a copy of, or the same object as,
 * StepsActivity.selectedStep). A step either rings phones (dial) or goes to voicemail with a
 * greeting. Save puts the step in the list and marks the status unsaved; Discard (and Back) leaves
 * the list as it was, dropping a step that was being added; Delete removes the step.
 */
public class StepDetailActivity extends Activity implements View.OnClickListener {

    /**
     * The object the screen writes into on save; its fields change only in save(), so leaving any
     * other way keeps its values.
     */
    public RoutingStep step;
    public EditText ringTimeField;
    public CheckBox deskphoneSwitch, mobileSwitch, callScreeningSwitch;
    public Spinner voicemailSpinner;
    public View dialSettingsView, voicemailSettingsView;
    /**
     * Working copy of the step's other numbers; additions and removals reach
     * step.dial.otherNumbers only through save().
     */
    public ArrayList<String> otherNumbers;
    public ArrayAdapter<String> otherNumbersAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a current step there is nothing to show, so the screen closes before a layout is
        // set; everything below reads step.dial and step.voicemail.
        step = StepsActivity.currentStep;
        if (step == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_step_detail_older_devices);

        ((TextView) findViewById(R.id.StepName)).setText(String.format(getString(R.string.step_num_heading), step.toString()));

        ringTimeField = (EditText) findViewById(R.id.ringTime);
        ringTimeField.setInputType(InputType.TYPE_CLASS_NUMBER);
        ringTimeField.setText(step.dial.ringTime);
        deskphoneSwitch = (CheckBox) findViewById(R.id.isDeskphoneActiveSwitch);
        // The flags are "yes"/"no" strings; a box is checked only for "yes", in any letter case,
        // so any other value shows unchecked.
        deskphoneSwitch.setChecked(step.dial.deskAndSoft.equalsIgnoreCase("yes"));
        mobileSwitch = (CheckBox) findViewById(R.id.isMobileActiveSwitch);
        mobileSwitch.setChecked(step.dial.mobile.equalsIgnoreCase("yes"));
        callScreeningSwitch = (CheckBox) findViewById(R.id.isCallScreeningActiveSwitch);
        callScreeningSwitch.setChecked(step.dial.callScreening.equalsIgnoreCase("yes"));

        // the other numbers are edited on a copy until the step is saved
        otherNumbers = new ArrayList<String>(step.dial.otherNumbers);
        otherNumbersAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, otherNumbers);
        ListView otherNumbersList = (ListView) findViewById(R.id.otherNums);
        otherNumbersList.setAdapter(otherNumbersAdapter);
        // A tap on a number offers to delete it, but only when the status is editable; the
        // position is captured at tap time.
        otherNumbersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                if (!isEditable()) {
                    return;
                }
                new AlertDialog.Builder(StepDetailActivity.this)
                        .setMessage(otherNumbers.get(position))
                        .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes from the working copy only; the step keeps the number
                                // until save.
                                otherNumbers.remove(position);
                                otherNumbersAdapter.notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), null)
                        .show();
            }
        });

        // spinner order: no greeting, busy, unavailable
        List<String> greetings = new ArrayList<String>();
        greetings.add(getString(R.string.no_greeting));
        greetings.add(getString(R.string.busy));
        greetings.add(getString(R.string.unavailable));
        ArrayAdapter<String> greetingAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, greetings);
        greetingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        voicemailSpinner = (Spinner) findViewById(R.id.voicemail);
        voicemailSpinner.setAdapter(greetingAdapter);
        // Maps the stored greeting to a spinner position (busy 1, unavailable 2); any other value,
        // including an empty one, selects 0. save() maps back with "" for 0, so an unchanged step
        // keeps its greeting.
        if (step.voicemail.greeting.equalsIgnoreCase("busy")) {
            voicemailSpinner.setSelection(1);
        } else if (step.voicemail.greeting.equalsIgnoreCase("unavailable")) {
            voicemailSpinner.setSelection(2);
        } else {
            voicemailSpinner.setSelection(0);
        }

        dialSettingsView = findViewById(R.id.DialSettingsView);
        voicemailSettingsView = findViewById(R.id.VoicemailSettingsView);
        // The visible panel stands for the step's kind: voicemail enabled "yes" shows the
        // voicemail panel, anything else the dial panel.
        showVoicemail(step.voicemail.enabled.equalsIgnoreCase("yes"));

        findViewById(R.id.DialEnable).setOnClickListener(this);
        findViewById(R.id.VoicemailEnable).setOnClickListener(this);
        findViewById(R.id.otherNumbers).setOnClickListener(this);
        findViewById(R.id.saveStepButton).setOnClickListener(this);
        findViewById(R.id.discardChangesButton).setOnClickListener(this);
        findViewById(R.id.delStepButton).setOnClickListener(this);

        // The discard button is left out of this list, so a step of a read-only status can still
        // be closed.
        if (!isEditable()) {
            int[] inputs = {R.id.DialEnable, R.id.VoicemailEnable, R.id.otherNumbers, R.id.saveStepButton,
                    R.id.delStepButton, R.id.ringTime, R.id.isDeskphoneActiveSwitch, R.id.isMobileActiveSwitch,
                    R.id.isCallScreeningActiveSwitch, R.id.voicemail};
            for (int id : inputs) {
                findViewById(id).setEnabled(false);
            }
        }
    }

    /** Only steps of an editable status (or of a status being added) may change. */
    public boolean isEditable() {
        // True for a status being added, when no status is current, or when the current status's
        // editable flag is "yes" in any case.
        return StatusManager.isNewStatus || StatusManager.currentStatus == null
                || StatusManager.currentStatus.editable.equalsIgnoreCase("yes");
    }

    /**
     * Exactly one panel is visible after each call, which save() relies on to tell the step's
     * kind.
     */
    public void showVoicemail(boolean voicemail) {
        dialSettingsView.setVisibility(voicemail ? View.GONE : View.VISIBLE);
        voicemailSettingsView.setVisibility(voicemail ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.DialEnable) {
            showVoicemail(false);
        } else if (id == R.id.VoicemailEnable) {
            showVoicemail(true);
        } else if (id == R.id.otherNumbers) {
            askOtherNumber();
        } else if (id == R.id.saveStepButton) {
            save();
        } else if (id == R.id.discardChangesButton) {
            discard();
        } else if (id == R.id.delStepButton) {
            delete();
        }
    }

    /**
     * The entry is trimmed and added only when something is left; an entry that is already in the
     * list is added again.
     */
    public void askOtherNumber() {
        final EditText numberInput = new EditText(this);
        numberInput.setInputType(InputType.TYPE_CLASS_PHONE);
        numberInput.setSingleLine(true);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.add_number))
                .setView(numberInput)
                .setPositiveButton(getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String number = numberInput.getText().toString().trim();
                        if (number.length() > 0) {
                            otherNumbers.add(number);
                            otherNumbersAdapter.notifyDataSetChanged();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    /** Writes the screen into the step and puts the step in the status's step list. */
    public void save() {
        // Dial panel shown means a dial step; otherwise the step becomes a voicemail step.
        if (dialSettingsView.getVisibility() == View.VISIBLE) {
            // a dial step must ring at least one phone
            if (!deskphoneSwitch.isChecked() && !mobileSwitch.isChecked() && otherNumbers.isEmpty()) {
                // The dialog cannot be cancelled and save returns without finishing, so the user
                // stays on the screen to fix the step.
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setCancelable(false);
                alertDialog.setMessage(getString(R.string.dial_step_no_number));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
                return;
            }
            // a step holds one kind of settings
            step.voicemail = new RoutingStep.Voicemail();
            // The ring time is stored as the trimmed text; an empty field stores an empty string.
            step.dial.ringTime = ringTimeField.getText().toString().trim();
            step.dial.deskAndSoft = deskphoneSwitch.isChecked() ? "yes" : "no";
            step.dial.mobile = mobileSwitch.isChecked() ? "yes" : "no";
            step.dial.callScreening = callScreeningSwitch.isChecked() ? "yes" : "no";
            // A new list, so later edits of the working copy do not reach the saved step.
            step.dial.otherNumbers = new ArrayList<String>(otherNumbers);
        } else {
            // The dial settings are replaced with a fresh Dial object, and the step is marked as
            // voicemail.
            step.dial = new RoutingStep.Dial();
            step.voicemail.enabled = "yes";
            int greeting = voicemailSpinner.getSelectedItemPosition();
            step.voicemail.greeting = greeting == 1 ? "busy" : greeting == 2 ? "unavailable" : "";
        }

        // an edited copy replaces the step it was made from
        if (!StepsActivity.addingStep && StepsActivity.selectedStep != null && StepsActivity.selectedStep != step) {
            // The copy takes the original's place; if the original is no longer in the list, the
            // copy is not inserted.
            int position = StatusManager.stepList.indexOf(StepsActivity.selectedStep);
            if (position >= 0) {
                StatusManager.stepList.set(position, step);
            }
        }
        // The saved step becomes the selection, and clearing addingStep keeps a later discard from
        // dropping it.
        StepsActivity.selectedStep = step;
        StepsActivity.addingStep = false;
        // Both status editors' flags are cleared, so either one sees unsent changes.
        StatusManager.statusSaved = false;
        StatusManagerNew.isSaved = false;
        finish();
    }

    /** Leaves the list as it was; a step being added is dropped again. */
    public void discard() {
        // Only a step being added was put in the list before editing, so only that case changes
        // the list; an edited step simply keeps its old values.
        if (StepsActivity.addingStep) {
            StatusManager.stepList.remove(step);
            renumber();
            StepsActivity.addingStep = false;
        }
        finish();
    }

    /** Removes the step from the status's step list. */
    public void delete() {
        // A new step, or a step with no selection, is removed as itself; otherwise the selected
        // original is removed, since the edited step may be a copy not in the list.
        StatusManager.stepList.remove(StepsActivity.addingStep || StepsActivity.selectedStep == null ? step : StepsActivity.selectedStep);
        renumber();
        StepsActivity.addingStep = false;
        StatusManager.statusSaved = false;
        StatusManagerNew.isSaved = false;
        finish();
    }

    /**
     * Index strings are 1-based list positions: removing the second of three steps turns the
     * former third step's index into "2".
     */
    public void renumber() {
        for (int i = 0; i < StatusManager.stepList.size(); i++) {
            StatusManager.stepList.get(i).index = "" + (i + 1);
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves like Discard, so a step being added is dropped here too.
        discard();
    }
}
