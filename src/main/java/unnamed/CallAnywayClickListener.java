/*
 * Confirms the call offered by GetPresenceActivity's dialog: it places the call to the clicked
 * contact and closes the presence screen.
 */
package unnamed;

import android.content.DialogInterface;

import com.welsanor.call.custom.views.AddressText;
import com.welsanor.call.maker.CallMaker;
import com.welsanor.healthcare.activities.GetPresenceActivity;

/** "Call" in GetPresenceActivity's confirm dialog: places the call and closes the screen. */
public class CallAnywayClickListener implements DialogInterface.OnClickListener {
    private final GetPresenceActivity activity;
    private final AddressText contactClicked;

    public CallAnywayClickListener(GetPresenceActivity activity, AddressText contactClicked) {
        this.activity = activity;
        this.contactClicked = contactClicked;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The call is a video call only when the activity's launch intent carries IS_VIDEO_CALL as
        // true; a missing extra means audio.
        CallMaker.startCallFromAddress(activity, contactClicked,
                activity.getIntent().getBooleanExtra(GetPresenceActivity.IS_VIDEO_CALL, false));
        // Finishing after the call is placed drops the presence screen from the back stack.
        activity.finish();
    }
}
