/*
 * A dialog button listener that only dismisses the dialog; it keeps the row's
 * StatusItemClickListener in a public field, but onClick never reads it.
 */
package org.linphone;

import android.content.DialogInterface;

/** Closes the dialog a status row's button opened (StatusItemClickListener). */
public class DismissClickListener implements DialogInterface.OnClickListener {
    public final StatusItemClickListener itemListener;

    public DismissClickListener(StatusItemClickListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
