package unnamed;

import android.content.DialogInterface;

import org.linphone.IncomingCallActivity;

import welsanor.com.root.R;

/**
 * The reason chosen in the reject dialog of an frSIP Acute caller: the call is taken with the
 * reason in its X-frSIP-Acute-Reject header, which tells the caller why, and the screen closes.
 */
public class RejectReasonListener implements DialogInterface.OnClickListener {

    private final IncomingCallActivity activity;

    public RejectReasonListener(IncomingCallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String[] reasons = activity.getResources().getStringArray(R.array.predefined_reject_reason);
        activity.acceptCallWithCustomHeader(reasons[which]);
        activity.terminationReason = "rejectreason";
        dialog.dismiss();
        activity.finish();
    }
}
