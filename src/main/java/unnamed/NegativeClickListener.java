/*
 * Handles the certificate dialog's Cancel button by marking the shared answer done and rejected,
 * which ends the trust manager's wait.
 */
package unnamed;

import android.content.DialogInterface;

public class NegativeClickListener implements DialogInterface.OnClickListener {
    public final CertificateErrorDialog errorDialog;

    public NegativeClickListener(CertificateErrorDialog errorDialog) {
        this.errorDialog = errorDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        errorDialog.mDone[0] = true;
        errorDialog.mAccepted[0] = false;
    }
}
