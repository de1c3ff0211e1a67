package unnamed;

import android.view.KeyEvent;

import org.linphone.IncomingCallActivity;

/**
 * Phones with hardware call keys: on the incoming call screen the call key answers and the end
 * key declines, and the answer button holds the focus of the keypad.
 */
public final class HardwareKeyHelper {

    private HardwareKeyHelper() {
    }

    public static boolean onKeyUp(int keyCode, KeyEvent event, IncomingCallActivity activity) {
        if (keyCode == KeyEvent.KEYCODE_CALL) {
            activity.onLeftHandle();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_ENDCALL) {
            activity.onRightHandle();
            return true;
        }
        return false;
    }

    public static void attach(IncomingCallActivity activity) {
        activity.answerButton.setFocusable(true);
        activity.answerButton.requestFocus();
    }
}
