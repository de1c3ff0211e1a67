/*
 * Handles Next in the new-status name prompt. A blank name shows an error dialog whose OK button
 * reopens the prompt. Any other name becomes a new, empty status, which is added to the shared
 * list, becomes the status being edited in StatusManager, and is opened on the steps screen.
 */
package org.linphone;

import android.app.AlertDialog;
import android.content.DialogInterface;

import welsanor.com.root.R;

import java.util.ArrayList;

import unnamed.Status;

public class NextClickListener implements DialogInterface.OnClickListener {
    public final AddStatusClickListener addStatusListener;

    public NextClickListener(AddStatusClickListener addStatusListener) {
        this.addStatusListener = addStatusListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {

        //make sure that the status name is not empty
        if (addStatusListener.nameInput.getText().toString().trim().length() < 1) {
            // The flag is checked right below, so it stops this click; it stays set until
            // AddStatusClickListener clears it on the next prompt.
            addStatusListener.nameError = true;

            AlertDialog errorDialog = new AlertDialog.Builder(addStatusListener.settingsActivity.getActivity()).create();
            errorDialog.setCancelable(false);
            errorDialog.setMessage(addStatusListener.settingsActivity.getString(R.string.enter_a_valid_status_name));
            errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, addStatusListener.settingsActivity.getString(R.string.confirm_ok), new RetryClickListener(NextClickListener.this));
            errorDialog.show();
        }
        if (addStatusListener.nameError) {
            return;
        }

        // One object becomes both the new and the current status and joins the list before it has
        // any steps. Its steps list is the shared step list, so steps added later land in it
        // directly.
        StatusManager.currentStatus = StatusManager.newStatus = new Status();
        StatusManager.newStatus.name = addStatusListener.nameInput.getText().toString().trim();
        SettingsActivity.statuses.add(StatusManager.currentStatus);

        StatusManager.statusName = addStatusListener.nameInput.getText().toString().trim();

        StatusManager.stepList = new ArrayList<>();
        StatusManager.newStatus.steps = StatusManager.stepList;
        StatusManager.isNewStatus = true;
        StatusManager.isExistingStatus = false;

        // On a tablet the status manager is switched to first; the steps screen is switched to in
        // both cases.
        if (((RootMainActivity) addStatusListener.settingsActivity.getActivity()).isTablet()) {
            ((RootMainActivity) addStatusListener.settingsActivity.getActivity()).switchFragment(FragmentsAvailable.STATUSMANAGER, null, false);
        }

        ((RootMainActivity) addStatusListener.settingsActivity.getActivity()).switchFragment(FragmentsAvailable.STEPSACTIVITY, null, false);
    }
}
