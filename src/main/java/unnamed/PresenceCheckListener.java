package unnamed;

import com.welsanor.call.custom.views.AddressText;
import com.welsanor.call.maker.CallMaker;
import com.welsanor.healthcare.activities.GetPresenceActivity;

/**
 * Presence result for GetPresenceActivity: a present callee is called straight away; otherwise
 * (absent, or presence unknown) the user is asked whether to call anyway, with the server's
 * message.
 */
public class PresenceCheckListener implements HealthCarePresence.StatusCallback {
    private final GetPresenceActivity activity;
    private final AddressText contactClicked;

    public PresenceCheckListener(GetPresenceActivity activity, AddressText contactClicked) {
        this.activity = activity;
        this.contactClicked = contactClicked;
    }

    @Override
    public void onStatus(int code, String message) {
        if (code == HealthCarePresence.PRESENT) {
            CallMaker.startCallFromAddress(activity, contactClicked,
                    activity.getIntent().getBooleanExtra(GetPresenceActivity.IS_VIDEO_CALL, false));
            activity.finish();
        } else {
            GetPresenceActivity.showCallConfirmDialogFor(activity, activity, message, contactClicked);
        }
    }

    @Override
    public void onError(String errorMsg) {
        GetPresenceActivity.showCallConfirmDialogFor(activity, activity, errorMsg, contactClicked);
    }
}
