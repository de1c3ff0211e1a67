package unnamed;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import welsanor.com.root.R;

/**
 * The frSIP contacts options: whether contact names show first name first ("Ann Lee", stored as
 * "0") or last name first ("Lee Ann", "1"). The choice is the preference that
 * {@link AppUtils#getContactsOrderBy} reads, so the contact lists show it on their next load.
 */
public class ContactOptionsFragment extends PreferenceFragmentCompat {

    public static final String KEY_ORDER_BY = "pref_contacts_order_by";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Context context = getPreferenceManager().getContext();
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
        ListPreference orderBy = new ListPreference(context);
        orderBy.setKey(KEY_ORDER_BY);
        orderBy.setTitle(R.string.contacts_order_by);
        orderBy.setDialogTitle(R.string.contacts_order_by);
        orderBy.setEntries(new CharSequence[]{getString(R.string.filter_first_name), getString(R.string.filter_last_name)});
        orderBy.setEntryValues(new CharSequence[]{"0", "1"});
        orderBy.setDefaultValue("0");
        orderBy.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
        screen.addPreference(orderBy);
        setPreferenceScreen(screen);
    }
}
