package unnamed;

import android.content.Context;

import welsanor.com.root.R;

/**
 * The UI generation the build's layouts use. The new UI's dialer has the RootNumpad keypad
 * (voicemail count on key 1) and the virtual meetings tile; the classic one does not.
 */
public final class UiGeneration {

    private UiGeneration() {
    }

    public static boolean isNewUi(Context context) {
        return context.getResources().getBoolean(R.bool.new_ui);
    }
}
