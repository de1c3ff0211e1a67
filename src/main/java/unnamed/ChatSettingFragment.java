package unnamed;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import welsanor.com.root.R;

/**
 * Chat settings: whether chat attachments may use mobile data and data while roaming (the
 * preferences PermissionRequester reads before transferring an attachment).
 */
public class ChatSettingFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.chat_preferences);
    }
}
