/*
 * Handles the options button on one row of the status list. A viewable status becomes the current
 * status in StatusManager, marked as existing and carrying its name and steps, and the steps
 * screen opens; on a tablet the status manager is switched to first. Any other status gets a
 * dialog explaining it cannot be viewed. That dialog offers Activate only for an inactive status,
 * Delete only for a removable one, and a closing button labelled OK or Cancel.
 */
package org.linphone;

import android.app.AlertDialog;
import android.view.View;

import welsanor.com.root.R;

import unnamed.Status;

public class StatusItemClickListener implements View.OnClickListener {
    public final SettingsActivity.StatusAdapter adapter;
    public final Status item;

    public StatusItemClickListener(SettingsActivity.StatusAdapter adapter, Status item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        // Flags are text values compared ignoring case, so "YES" also counts.
        if (item.viewable.equalsIgnoreCase("yes")) {
            StatusManager.isNewStatus = false;
            StatusManager.isExistingStatus = true;
            StatusManager.statusName = item.name;
            StatusManager.currentStatus = item;
            StatusManager.stepList = item.steps;
            if (((RootMainActivity) adapter.settingsActivity.getActivity()).isTablet()) {
                ((RootMainActivity) adapter.settingsActivity.getActivity()).switchFragment(FragmentsAvailable.STATUSMANAGER, null, false);
            }
            ((RootMainActivity) adapter.settingsActivity.getActivity()).switchFragment(FragmentsAvailable.STEPSACTIVITY, null, false);
        } else {
            // activate and delete below act on the current status
            StatusManager.currentStatus = item;
            AlertDialog builder = new AlertDialog.Builder(adapter.settingsActivity.getActivity()).create();
            builder.setCancelable(false);
            String message = new String();
            message = adapter.settingsActivity.getString(R.string.status_unviewable);
            if (!item.active.equalsIgnoreCase("yes")) {
                if (item.removable.equalsIgnoreCase("yes")) {
                    message += adapter.settingsActivity.getString(R.string.status_unviewable_activate_or_delete);
                } else {
                    message += adapter.settingsActivity.getString(R.string.status_unviewable_activate);
                }
            }
            builder.setMessage(message);

            String okString = adapter.settingsActivity.getString(R.string.confirm_ok);
            // When Activate is offered, the closing button reads Cancel instead of OK.
            if (!item.active.equalsIgnoreCase("yes")) {
                okString = adapter.settingsActivity.getString(R.string.cancel);
            }
            builder.setButton2(okString, new DismissClickListener(StatusItemClickListener.this));

            if (!item.active.equalsIgnoreCase("yes")) {
                builder.setButton(adapter.settingsActivity.getString(R.string.activate), new ActivateClickListener(StatusItemClickListener.this));
            }
            if (item.removable.equalsIgnoreCase("yes")) {
                builder.setButton3(adapter.settingsActivity.getString(R.string.delete), new DeleteClickListener(StatusItemClickListener.this));
            }
            builder.show();
        }
    }
}
