package unnamed;

import android.app.AlertDialog;
import android.content.Context;

import welsanor.com.root.R;

/**
 * Shown on the login screen after a remote wipe signed this device out and cleared its login.
 * Not cancelable; the login screen dismisses it after a moment.
 */
public class RemoteWipeDialog extends AlertDialog {

    public RemoteWipeDialog(Context context) {
        super(context);
        setCancelable(false);
        setTitle(R.string.remote_wipe_title);
        setMessage(context.getString(R.string.remote_wipe_done));
    }
}
