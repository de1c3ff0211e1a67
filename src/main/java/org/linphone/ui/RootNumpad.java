package org.linphone.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;

import com.welsanor.call.voicemail.VoiceMailActivity;

import unnamed.DialerWidget;

/**
 * The keypad of the new dialer: key 1 shows the count of new voicemails, and a long press on it
 * opens the voicemail screen from the activity the keypad is in.
 */
public class RootNumpad extends DialerWidget {

    private Activity activity;

    public RootNumpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        Button one = keys.get('1');
        one.setOnLongClickListener(v -> {
            if (activity == null) {
                return false;
            }
            activity.startActivity(new Intent(activity, VoiceMailActivity.class));
            return true;
        });
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void showVoicemailCount(int count) {
        keys.get('1').setText("1 (" + count + ")");
    }

    public void hideVoicemailCount() {
        keys.get('1').setText("1");
    }
}
