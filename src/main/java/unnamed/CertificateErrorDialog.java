/*
 * Shows a non-cancelable alert, on the thread it is posted to, asking whether to accept a server
 * certificate that failed validation. The answer goes back through two one-element arrays owned by
 * the waiting caller. The OK and Cancel listeners fill them in. If an overlay cannot be drawn, a
 * rejection is recorded at once.
 */
package unnamed;

import android.app.AlertDialog;
import android.provider.Settings;
import android.view.WindowManager;

import com.welsanor.frsiplibrary.R;

public class CertificateErrorDialog implements Runnable {

    public final CertificateTrustManager trustManager;
    /**
     * Element 0 turns true once any answer exists; the caller keeps polling until then.
     */
    public final boolean mDone[];
    public final boolean mAccepted[];

    public CertificateErrorDialog(CertificateTrustManager certificateTrustManager,
                            boolean done[], boolean accepted[]) {
        trustManager = certificateTrustManager;
        mDone = done;
        mAccepted = accepted;
    }

    @Override
    public void run() {
        final AlertDialog   dialog = new AlertDialog.Builder(trustManager.context).create();
        dialog.setCancelable(false);

        // API 26 and later require the application-overlay window type; older releases use the
        // system-alert type.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        else
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

        String              message = trustManager.context.getString(R.string.invalid_certificate_message);
        dialog.setTitle(trustManager.context.getString(R.string.ssl_certificate_error));
        dialog.setMessage(message);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new PositiveClickListener(this));
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                new NegativeClickListener(this));

        if (!PermissionChecker.needsOverlayPermission() || Settings.canDrawOverlays(trustManager.context)) {
            dialog.show();
        } else {
            // Rejecting here ends the caller's wait even though nothing was shown, so the
            // certificate check then fails.
            mAccepted[0] = false;
            mDone[0] = true;
        }
    }
}
