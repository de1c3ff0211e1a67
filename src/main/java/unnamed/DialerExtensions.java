package unnamed;

import android.content.Intent;

import org.linphone.RootMainActivity;

/**
 * The dialer's extra actions, in builds with the phone dialer (AppUtils.hasDialerExtensions).
 * The home page icon, which the dialer shows when a healthcare home page is set, opens that page
 * in the app's web screen as the home page (the web screen then shows no close button).
 */
public final class DialerExtensions {

    private DialerExtensions() {
    }

    public static void apply(DialerFragment fragment) {
        if (fragment.homePageIcon == null) {
            return;
        }
        fragment.homePageIcon.setOnClickListener(view -> {
            RootMainActivity activity = (RootMainActivity) fragment.requireActivity();
            Intent intent = new Intent(activity, activity.getWebActivityClass());
            intent.putExtra("url", AppUtils.getHealthcareHomeUrl(activity));
            intent.putExtra("com.welsanor.key.is_showing_home_page", true);
            fragment.startActivity(intent);
        });
    }
}
