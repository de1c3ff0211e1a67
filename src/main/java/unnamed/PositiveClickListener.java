/*
 * Handles the certificate dialog's OK button by marking the shared answer done and accepted, so
 * the trust manager accepts the chain.
 */
package unnamed;

import android.content.DialogInterface;

public class PositiveClickListener implements DialogInterface.OnClickListener {

    public final CertificateErrorDialog errorDialog;

    public PositiveClickListener(CertificateErrorDialog errorDialog) {
        this.errorDialog = errorDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        errorDialog.mDone[0] = true;
        errorDialog.mAccepted[0] = true;
    }
}
