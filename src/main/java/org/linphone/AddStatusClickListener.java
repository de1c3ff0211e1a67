/*
 * Opens the prompt for a new status name: a single-line text field with Next and Cancel buttons,
 * whose listeners reach back through this object to read the field and the fragment.
 */
package org.linphone;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import welsanor.com.root.R;

public class AddStatusClickListener implements View.OnClickListener {
    public final SettingsActivity settingsActivity;
    public EditText nameInput;
    public boolean nameError;

    public AddStatusClickListener(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    @Override
    public void onClick(View v) {
        // Does nothing while the shared status list is null, since NextClickListener adds the new
        // status to it.
        if (SettingsActivity.statuses == null) {
            return;
        }

        // Clears the flag NextClickListener raises on a blank name, so a retry through
        // RetryClickListener starts clean.
        nameError = false;

        // A new field is made on each click, and NextClickListener reads whichever one was made
        // last.
        nameInput = new EditText(settingsActivity.getActivity(), null);
        nameInput.setSingleLine(true);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(settingsActivity.getActivity());

        dialogBuilder.setTitle(settingsActivity.getString(R.string.enter_new_status_name));

        dialogBuilder.setPositiveButton(settingsActivity.getString(R.string.next), new NextClickListener(AddStatusClickListener.this));

        dialogBuilder.setNegativeButton(settingsActivity.getString(R.string.cancel), new CancelClickListener(AddStatusClickListener.this));
        dialogBuilder.setView(nameInput);
        dialogBuilder.show();
    }
}
