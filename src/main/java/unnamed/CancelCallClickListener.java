/*
 * Handles one dialog button by dismissing the dialog and then finishing the GetPresenceActivity
 * passed in. The which argument is ignored, so it can back any button.
 */
package unnamed;

import android.content.DialogInterface;

import com.welsanor.healthcare.activities.GetPresenceActivity;

/** "Cancel" in GetPresenceActivity's confirm dialog: no call; closes the screen. */
public class CancelCallClickListener implements DialogInterface.OnClickListener {
    private final GetPresenceActivity activity;

    public CancelCallClickListener(GetPresenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
    }
}
