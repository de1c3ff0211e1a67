/*
 * Handles the Activate button of the dialog shown for a status that cannot be viewed. It marks the
 * chosen status as the single active one in the shared status list, asks StepsActivity to use it,
 * then closes the dialog.
 */
package org.linphone;

import android.content.DialogInterface;

public class ActivateClickListener implements DialogInterface.OnClickListener {
    public final StatusItemClickListener itemListener;

    public ActivateClickListener(StatusItemClickListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Entries are matched by name, so every entry with the chosen name becomes active and all
        // others inactive.
        for (int i = 0; i < SettingsActivity.statuses.size(); i++) {
            if (SettingsActivity.statuses.get(i).name.equals(itemListener.item.name)) {
                SettingsActivity.statuses.get(i).active = "yes";
            } else {
                SettingsActivity.statuses.get(i).active = "no";
            }
        }
        itemListener.item.active = "yes";
        StepsActivity.useStatus(itemListener.adapter.settingsActivity.getActivity());
        dialog.dismiss();
    }
}
