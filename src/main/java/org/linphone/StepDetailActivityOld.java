/*
 * Runs the Android screen that edits one call-routing step, the static StepsActivity.currentStep,
 * using an older layout. onCreate copies the step's dial and voicemail settings into checkboxes,
 * the ring-time field, the greeting spinner and the other-number list. It then hides or locks
 * controls from StatusManager.statusInfo.editable and StatusManagerNew.accountInfo.role. Pressing
 * Back writes the visible panel's values into the step and puts it back into StatusManager.steps
 * at its stepNumber position; if neither panel is visible, Back removes the step instead.
 * StatusSaveTask stores the steps off the UI thread and reports the outcome through showMessage.
 */
package org.linphone;

import androidx.core.content.ContextCompat;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import unnamed.AccountInfo;
import unnamed.AccountStore;
import unnamed.AddNumberClickListener;
import unnamed.CallScreeningCheckedListener;
import unnamed.CancelNumberClickListener;
import unnamed.DeleteStepClickListener;
import unnamed.DeskphoneCheckedListener;
import unnamed.DialEnableClickListener;
import unnamed.DialSettings;
import unnamed.DiscardClickListener;
import unnamed.MessageDialogListener;
import unnamed.MobileCheckedListener;
import unnamed.NoNumberDialogListener;
import unnamed.OtherNumberAdapter;
import welsanor.com.root.R;
import unnamed.RingTimeClickListener;
import unnamed.SaveClickListener;
import com.jaeger.library.StatusBarUtil;
import unnamed.Step;
import unnamed.VoicemailEnableClickListener;
import unnamed.VoicemailSelectedListener;
import unnamed.VoicemailSettings;

@SuppressLint("NewApi")
public class StepDetailActivityOld extends Activity implements View.OnClickListener {
	public Spinner voicemailSpinner;
	public CheckBox callScreeningSwitch, deskphoneSwitch, mobileSwitch;
	public EditText ringTimeField, numberInput;
	public Button otherNumbersButton, saveButton, discardButton;
	/**
	 * Pending other-number entries. If non-null when Back leaves the dial panel, it replaces the
	 * step's otherNumbers list and is then reset to null.
	 */
	public CharSequence[] otherNumbers;
	public ListView otherNumbersList;
	public AlertDialog.Builder dialogBuilder;
	public Typeface typeface;
	public boolean editing;
	/**
	 * Set true at the start of onCreate, before the layout is inflated.
	 */
	public boolean initialized;

	/**
	 * Static bridge to isValid, called from StatusSaveTask.onPreExecute.
	 */
	public static boolean isValidOn(StepDetailActivityOld activity) {
		return activity.isValid();
	}

	@TargetApi(14)
	public boolean hasValidNumber() {
		int ringTextFieldValue = 0;
		try {
			ringTextFieldValue = Integer.parseInt(ringTimeField.getText().toString());
		} catch (NumberFormatException nfe) {
			return false;
		}

		if (ringTextFieldValue <= 0) {
			return false;
		}

		if (ringTimeField.getText().toString().length() < 1) {
			return false;
		}

		if (deskphoneSwitch.isChecked() || mobileSwitch.isChecked()) {
			return true;
		}

		// A null or empty array means no target, since neither phone switch was checked.
		if (otherNumbers == null || otherNumbers.length < 1) {
			return false;
		} else if (otherNumbers.length == 1) {
			if (otherNumbers[0].toString().equalsIgnoreCase("Add Number...")) {
				return false;
			}
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		numberInput = new EditText(this, null);
		numberInput.setSingleLine(true);
		numberInput.setInputType(InputType.TYPE_CLASS_PHONE);

		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getString(R.string.add_number));
		dialogBuilder.setNegativeButton(getString(R.string.add), new AddNumberClickListener(this));
		dialogBuilder.setPositiveButton(getString(R.string.cancel), new CancelNumberClickListener(this));
		dialogBuilder.setView(numberInput);
		dialogBuilder.show();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialized = true;

		// Loaded once per creation and applied below to the labels and buttons.
		typeface = Typeface.createFromAsset(getAssets(), "arial_narrow.ttf");

		// If inflating the layout throws, the activity closes and returns before any findViewById
		// call can fail on a missing view.
		try {
			setContentView(R.layout.activity_step_detail_older_devices);
		} catch (Throwable ignore) {
			finish();
			return;
		}

		TextView omLabel = (TextView) findViewById(R.id.ringTimeLabel);
		omLabel.setTypeface(typeface);

		TextView uDescLabel = (TextView) findViewById(R.id.callScreeningLabel);
		uDescLabel.setTypeface(typeface);

		TextView iLabel = (TextView) findViewById(R.id.mobileLabel);
		iLabel.setTypeface(typeface);

		TextView aLabel = (TextView) findViewById(R.id.otherNumberLabel);
		aLabel.setTypeface(typeface);

		Button alterButton = (Button) findViewById(R.id.otherNumbers);
		alterButton.setTypeface(typeface);

		TextView ledLabel = (TextView) findViewById(R.id.voicemailHint);
		ledLabel.setTypeface(typeface);

		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.status_bar_bg));

		discardButton = (Button) findViewById(R.id.discardChangesButton);
		discardButton.setEnabled(false);
		discardButton.setTypeface(typeface);

		// The newStepAdded flag is consumed here. A freshly added step hides discard, and the flag
		// is cleared so later openings show it. Otherwise the main layout is pinned to the
		// top-centre of its FrameLayout parent.
		if (StepsActivity.newStepAdded) {
			discardButton.setVisibility(Button.GONE);
			StepsActivity.newStepAdded = false;
		} else {
			discardButton.setVisibility(Button.VISIBLE);
			LinearLayout masterStepDetailLayout = (LinearLayout) findViewById(R.id.masterStepDetailLayout);
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) masterStepDetailLayout.getLayoutParams();
			layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			masterStepDetailLayout.setLayoutParams(layoutParams);
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		if (StepsActivity.currentStep != null) {
			TextView stepNameText = (TextView) findViewById(R.id.StepName);
			stepNameText.setText(String.format(getString(R.string.step_num_heading), StepsActivity.currentStep.toString()));
		}

		ringTimeField = (EditText) findViewById(R.id.ringTime);
		ringTimeField.setTypeface(typeface);

		ringTimeField.setOnClickListener(new RingTimeClickListener(this));

		Button deleteButton = (Button) findViewById(R.id.delStepButton);
		deleteButton.setTypeface(typeface);

		deleteButton.setTypeface(typeface);

		// Delete is hidden when the status is not editable, or when an account exists whose role
		// is not "user". A null statusInfo counts as editable.
		if (StatusManager.statusInfo == null || StatusManager.statusInfo.editable.equalsIgnoreCase("yes")) {
			if (StatusManagerNew.accountInfo != null && !StatusManagerNew.accountInfo.role.equalsIgnoreCase("user")) {
				deleteButton.setVisibility(Button.GONE);
			}
		} else {
			deleteButton.setVisibility(Button.GONE);
		}

		// Discard follows the same visibility rule as delete.
		if (StatusManager.statusInfo == null || StatusManager.statusInfo.editable.equalsIgnoreCase("yes")) {
			if (StatusManagerNew.accountInfo != null && !StatusManagerNew.accountInfo.role.equalsIgnoreCase("user")) {
				discardButton.setVisibility(Button.GONE);
			}
		} else {
			discardButton.setVisibility(Button.GONE);
		}

		discardButton.setTypeface(typeface);
		discardButton.setOnClickListener(new DiscardClickListener(this));

		deleteButton.setOnClickListener(new DeleteStepClickListener(this));

		saveButton = (Button) findViewById(R.id.saveStepButton);
		saveButton.setTypeface(typeface);

		// Save uses a different rule: with statusInfo present only editability matters, and the
		// role check applies only when statusInfo is null.
		if (StatusManager.statusInfo != null) {
			if (!StatusManager.statusInfo.editable.equalsIgnoreCase("yes")) {
				saveButton.setVisibility(Button.GONE);
			}
		} else if (StatusManagerNew.accountInfo != null && !StatusManagerNew.accountInfo.role.equalsIgnoreCase("user")) {
			saveButton.setVisibility(Button.GONE);
		}

		// Disabled for now; the final enabled state is set near the end of onCreate from
		// StatusManager.saved.
		saveButton.setEnabled(false);
		saveButton.setOnClickListener(new SaveClickListener(this));

		callScreeningSwitch = (CheckBox) findViewById(R.id.isCallScreeningActiveSwitch);
		// These "yes" checks are case-sensitive, while the greeting and enabled checks below
		// ignore case.
		if (StepsActivity.currentStep != null && StepsActivity.currentStep.dialSettings.callScreening.equals("yes")) {
			callScreeningSwitch.setChecked(true);
		}

		callScreeningSwitch.setOnCheckedChangeListener(new CallScreeningCheckedListener(this));

		deskphoneSwitch = (CheckBox) findViewById(R.id.isDeskphoneActiveSwitch);

		if (StepsActivity.currentStep != null && StepsActivity.currentStep.dialSettings.deskphone.equals("yes")) {
			deskphoneSwitch.setChecked(true);
		}

		deskphoneSwitch.setOnCheckedChangeListener(new DeskphoneCheckedListener(this));

		mobileSwitch = (CheckBox) findViewById(R.id.isMobileActiveSwitch);
		if (StepsActivity.currentStep != null && StepsActivity.currentStep.dialSettings.mobile.equals("yes")) {
			mobileSwitch.setChecked(true);
		}

		mobileSwitch.setOnCheckedChangeListener(new MobileCheckedListener(this));

		voicemailSpinner = (Spinner) findViewById(R.id.voicemail);
		voicemailSpinner.setOnItemSelectedListener(new VoicemailSelectedListener(this));
		otherNumbersButton = (Button) findViewById(R.id.otherNumbers);
		otherNumbersButton.setOnClickListener(this);

		// Entry order fixes the indices used elsewhere: 0 no greeting, 1 busy, 2 unavailable. The
		// selection below and the greeting mapping in onKeyDown both rely on it.
		List<String> list = new ArrayList<String>();
		list.add(getString(R.string.no_greeting));
		list.add(getString(R.string.busy));
		list.add(getString(R.string.unavailable));

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		voicemailSpinner.setAdapter(dataAdapter);

		if (StepsActivity.currentStep != null) {
			ringTimeField.setText(StepsActivity.currentStep.dialSettings.ringTime);
		}

		// Any greeting other than busy or unavailable, including empty, selects index 0.
		if (StepsActivity.currentStep != null) {
			if (StepsActivity.currentStep.voicemailSettings.greeting.equalsIgnoreCase("busy")) {
				voicemailSpinner.setSelection(1);
			} else if (StepsActivity.currentStep.voicemailSettings.greeting.equalsIgnoreCase("unavailable")) {
				voicemailSpinner.setSelection(2);
			} else {
				voicemailSpinner.setSelection(0);
			}
		}

		Button dialEnable = (Button) findViewById(R.id.DialEnable);
		dialEnable.setTypeface(typeface);

		Button vmEnable = (Button) findViewById(R.id.VoicemailEnable);
		vmEnable.setTypeface(typeface);

		LinearLayout dialsettings = (LinearLayout) findViewById(R.id.DialSettingsView);
		LinearLayout vmsettings = (LinearLayout) findViewById(R.id.VoicemailSettingsView);
		LinearLayout stepbg = (LinearLayout) findViewById(R.id.masterStepDetailLayout);

		// "yes" shows the voicemail panel and styles its button as selected (dark text). "no" does
		// the reverse for the dial panel.
		if (StepsActivity.currentStep != null) {
			if (StepsActivity.currentStep.voicemailSettings.enabled.equalsIgnoreCase("yes")) {
				((LinearLayout) findViewById(R.id.DialSettingsView)).setVisibility(LinearLayout.GONE);
				((LinearLayout) findViewById(R.id.VoicemailSettingsView)).setVisibility(LinearLayout.VISIBLE);

				((Button) findViewById(R.id.DialEnable)).setTextColor(Color.rgb(158, 158, 158));
				((Button) findViewById(R.id.DialEnable)).setBackgroundResource(R.drawable.step_detail_rect_back_default);

				((Button) findViewById(R.id.VoicemailEnable)).setTextColor(Color.rgb(51, 51, 51));
				((Button) findViewById(R.id.VoicemailEnable)).setBackgroundResource(R.drawable.step_detail_rect_back_selected);
			} else if (StepsActivity.currentStep != null) {
				// Any other enabled value hides both panels, and onKeyDown then treats Back as
				// deleting the step.
				if (StepsActivity.currentStep.voicemailSettings.enabled.equalsIgnoreCase("no")) {

					((Button) findViewById(R.id.DialEnable)).setTextColor(Color.rgb(51, 51, 51));
					((Button) findViewById(R.id.DialEnable)).setBackgroundResource(R.drawable.step_detail_rect_back_selected);

					((Button) findViewById(R.id.VoicemailEnable)).setTextColor(Color.rgb(158, 158, 158));
					((Button) findViewById(R.id.VoicemailEnable)).setBackgroundResource(R.drawable.step_detail_rect_back_default);

					((LinearLayout) findViewById(R.id.DialSettingsView)).setVisibility(LinearLayout.VISIBLE);
					((LinearLayout) findViewById(R.id.VoicemailSettingsView)).setVisibility(LinearLayout.GONE);
				} else {
					((LinearLayout) findViewById(R.id.DialSettingsView)).setVisibility(LinearLayout.GONE);
					((LinearLayout) findViewById(R.id.VoicemailSettingsView)).setVisibility(LinearLayout.GONE);
				}
			}
		}

		((Button) findViewById(R.id.DialEnable)).setOnClickListener(new DialEnableClickListener(this));

		((Button) findViewById(R.id.VoicemailEnable)).setOnClickListener(new VoicemailEnableClickListener(this));

		// Locks every input when the status is not editable or the account role is not "user".
		// Unlike the save rule, the role test applies even when statusInfo is present.
		if ((StatusManager.statusInfo != null && !StatusManager.statusInfo.editable.equalsIgnoreCase("yes"))
				|| (StatusManagerNew.accountInfo != null && !StatusManagerNew.accountInfo.role.equalsIgnoreCase("user"))) {
			callScreeningSwitch.setEnabled(false);
			deskphoneSwitch.setEnabled(false);
			mobileSwitch.setEnabled(false);
			ringTimeField.setEnabled(false);
			voicemailSpinner.setEnabled(false);
			otherNumbersButton.setEnabled(false);
			((Button) findViewById(R.id.DialEnable)).setEnabled(false);
			((Button) findViewById(R.id.VoicemailEnable)).setEnabled(false);
		}

		otherNumbersList = (ListView) findViewById(R.id.otherNums);

		// Like the guards above, the list is filled only when StepsActivity.currentStep is set.
		if (StepsActivity.currentStep != null) {
			// The adapter receives the step's own otherNumbers list rather than the otherNumbers
			// array field.
			OtherNumberAdapter othernumberAdapter = new OtherNumberAdapter(this, this, R.layout.othernumber_control_row, R.id.number,
					StepsActivity.currentStep.dialSettings.otherNumbers);
			otherNumbersList.setAdapter(othernumberAdapter);
		}

		// Save is usable only while the steps hold unsaved changes.
		if (StatusManager.saved) {
			saveButton.setEnabled(false);
		} else {
			saveButton.setEnabled(true);
		}

		// Discard stays disabled at creation regardless of the branches above.
		discardButton.setEnabled(false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only Back is handled; every key, Back included, still reaches super.onKeyDown at the
		// end.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Both panels hidden means no mode was chosen, so the step is dropped and the
			// remaining steps are renumbered from 1. Removing step 2 of 1,2,3 makes the former
			// step 3 become "2". Execution continues: neither branch below matches, and the
			// reinsertion in the try block fails on the null step, which the empty catch absorbs.
			if (((LinearLayout) findViewById(R.id.DialSettingsView)).getVisibility() == LinearLayout.GONE
					&& ((LinearLayout) findViewById(R.id.VoicemailSettingsView))
					.getVisibility() == LinearLayout.GONE) {
				StatusManager.steps.remove(StepsActivity.currentStep);
				StepsActivity.currentStep = null;
				int i = 0;
				Step step = null;
				while (i < StatusManager.steps.size()) {
					step = StatusManager.steps.get(i);
					// Pre-increment yields 1-based numbers stored as strings.
					step.stepNumber = "" + ++i;
				}

				finish();
			}

			if (((LinearLayout) findViewById(R.id.DialSettingsView)).getVisibility() == LinearLayout.VISIBLE) {

				// An invalid dial setup shows a non-cancelable dialog, and returning true consumes
				// Back so the screen stays open.
				if (!hasValidNumber()) {

					AlertDialog alertDialog = new AlertDialog.Builder(this).create();
					alertDialog.setCancelable(false);
					alertDialog.setMessage(getString(R.string.dial_step_no_number));
					alertDialog.setButton(getString(R.string.confirm_ok), new NoNumberDialogListener(this));
					alertDialog.show();
					return true;
				}

				// Choosing dial mode replaces the voicemail settings with a fresh object marked
				// disabled.
				StepsActivity.currentStep.voicemailSettings = new VoicemailSettings();

				StepsActivity.currentStep.dialSettings.ringTime = ringTimeField.getText().toString();
				StepsActivity.currentStep.dialSettings.callScreening = callScreeningSwitch.isChecked() ? "yes" : "no";
				StepsActivity.currentStep.dialSettings.deskphone = deskphoneSwitch.isChecked() ? "yes" : "no";
				StepsActivity.currentStep.dialSettings.mobile = mobileSwitch.isChecked() ? "yes" : "no";

				StepsActivity.currentStep.voicemailSettings.enabled = "no";

				// With otherNumbers null, the step's existing list is left unchanged.
				if (otherNumbers != null) {
					StepsActivity.currentStep.dialSettings.otherNumbers.clear();

					for (int i = 0; i < otherNumbers.length; i++) {
						StepsActivity.currentStep.dialSettings.otherNumbers.add(otherNumbers[i].toString());
					}
				}

				otherNumbers = null;
			} else if (((LinearLayout) findViewById(R.id.VoicemailSettingsView))
					.getVisibility() == LinearLayout.VISIBLE) {

				// Choosing voicemail mode discards dial settings by installing a fresh
				// DialSettings.
				StepsActivity.currentStep.dialSettings = new DialSettings();
				StepsActivity.currentStep.voicemailSettings.enabled = "yes";
				String voicemailGreeting = "";

				// ArrayAdapter item ids equal positions, so id 0 stores "", 1 stores "busy" and 2
				// stores "unavailable". This matches the selection logic in onCreate.
				if (voicemailSpinner.getSelectedItemId() != 0) {
					if (voicemailSpinner.getSelectedItemId() == 1) {

						voicemailGreeting = "busy";
					} else {

						voicemailGreeting = "unavailable";
					}
				}

				StepsActivity.currentStep.voicemailSettings.greeting = voicemailGreeting;
			}

			// Replaces the entry at index stepNumber-1, so step "3" goes to index 2. A non-numeric
			// number, an out-of-range index or a null step raises an exception, which is ignored.
			try {
				StatusManager.steps.remove(Integer.parseInt(StepsActivity.currentStep.stepNumber)-1);
				StatusManager.steps.add(Integer.parseInt(StepsActivity.currentStep.stepNumber)-1, StepsActivity.currentStep);
			} catch (Exception e) {}

			finish();
			// Copies the StatusManager saved flag into StatusManagerNew after the activity is
			// asked to finish.
			StatusManagerNew.saved = StatusManager.saved;
		}

		return super.onKeyDown(keyCode, event);
	}

	public static void showMessageOn(StepDetailActivityOld activity, String message) {
		activity.showMessage(message);
	}

	/**
	 * Always true; StatusSaveTask stores the result in its valid field.
	 */
	public final boolean isValid() {
		return true;
	}

	/**
	 * Saves the steps asynchronously. onPreExecute disables save on the UI thread, doInBackground
	 * stores and refreshes settings, and onPostExecute re-enables save and reports the result.
	 */
	public class StatusSaveTask extends AsyncTask<Void, Void, Void> {
		public int resultCode;
		public boolean valid;

		@Override
		public Void doInBackground(Void... params) {

			// With no account info, the steps are saved through StepsActivity. Otherwise
			// StatusEditorNew.saveStatus runs with the stored username, password and domain.
			if (StatusManagerNew.accountInfo == null) {
				resultCode = StepsActivity.saveSteps(StepDetailActivityOld.this);
			} else {
				resultCode = StatusEditorNew.saveStatus(AccountStore.getUsername(StepDetailActivityOld.this),
						AccountStore.getPassword(StepDetailActivityOld.this),
						AccountStore.getDomain(StepDetailActivityOld.this));
			}

			// Runs after either save path, whatever resultCode was returned.
			SettingsActivity.updateSettings(StepDetailActivityOld.this);
			return null;
		}

		@Override
		public void onPreExecute() {

			valid = isValidOn(StepDetailActivityOld.this);
			saveButton.setEnabled(false);
		}

		@Override
		public void onPostExecute(Void result) {

            saveButton.setEnabled(true);

            // Only resultCode 0 counts as success; it clears the unsaved-changes flag and marks
            // the steps saved, which controls the save button state in onCreate.
            if (resultCode == 0) {
                showMessageOn(StepDetailActivityOld.this,
                        getString(R.string.message_add_status_success));
                StatusManagerNew.hasUnsavedChanges = false;
                StatusManager.saved = true;
            } else {
                showMessageOn(StepDetailActivityOld.this,
                        getString(R.string.message_add_status_not_success));
            }
		}
	}

	/**
	 * Shows a non-cancelable dialog whose single OK button is handled by MessageDialogListener.
	 */
	public final void showMessage(String message) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setCancelable(false);
		alertDialog.setMessage(message);
		alertDialog.setButton(getString(R.string.confirm_ok), new MessageDialogListener(this));
		alertDialog.show();
	}
}
