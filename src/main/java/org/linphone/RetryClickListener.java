/*
 * OK button of the blank-name error: closes the error, then clicks the add-status button again,
 * which reopens the name prompt with its error flag cleared.
 */
package org.linphone;

import android.content.DialogInterface;

public class RetryClickListener implements DialogInterface.OnClickListener {
    public final NextClickListener nextListener;

    public RetryClickListener(NextClickListener nextListener) {
        this.nextListener = nextListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();

        nextListener.addStatusListener.settingsActivity.addStatusButton.performClick();
    }
}
