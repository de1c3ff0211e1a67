/*
 * Handles the Delete button of the dialog for an unviewable status by asking StepsActivity to
 * remove the status, then closes the dialog.
 */
package org.linphone;

import android.content.DialogInterface;

public class DeleteClickListener implements DialogInterface.OnClickListener {
    public final StatusItemClickListener itemListener;

    public DeleteClickListener(StatusItemClickListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        StepsActivity.removeStatus(itemListener.adapter.settingsActivity.getActivity());
        dialog.dismiss();
    }
}
