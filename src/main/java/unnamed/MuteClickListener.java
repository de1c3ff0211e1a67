package unnamed;

import android.view.View;

import com.welsanor.call.LinphoneManager;

import org.linphone.IncomingCallActivity;

/** The mute button of the incoming call screen: silences the ringing, the call keeps ringing on screen. */
public class MuteClickListener implements View.OnClickListener {

    private final IncomingCallActivity activity;

    public MuteClickListener(IncomingCallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (LinphoneManager.isInstanceCreated()) {
            LinphoneManager.getInstance().stopRingingAll();
        }
        v.setEnabled(false);
        Logger2.debug("Ringing muted on %s", activity.currentCall);
    }
}
