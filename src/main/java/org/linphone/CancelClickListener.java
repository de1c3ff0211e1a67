package org.linphone;

import android.content.DialogInterface;

/** Closes the new status name dialog (AddStatusClickListener) without adding a status. */
public class CancelClickListener implements DialogInterface.OnClickListener {
    public final AddStatusClickListener addStatusListener;

    public CancelClickListener(AddStatusClickListener addStatusListener) {
        this.addStatusListener = addStatusListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }
}
