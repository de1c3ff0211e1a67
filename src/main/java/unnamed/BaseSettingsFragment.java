/*
 * Base for preference screens that have up to four clickable preferences and pass clicks on to a
 * ContactsNavigator. Subclasses supply the XML resource and the four lookups. During
 * super.onCreate, onCreatePreferences inflates that resource; the lookups then resolve each
 * preference and attach a listener that calls the matching navigator method. The listeners read
 * presenter at click time, so setNavigator must run before the user can click.
 * setFirstThreeEnabled and setFourthEnabled toggle the two groups and skip any preference that is
 * absent.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public abstract class BaseSettingsFragment extends PreferenceFragmentCompat implements SettingsView {
    /**
     * Assigned only by setNavigator and never checked for null, so it must be set before any
     * preference is clicked.
     */
    public ContactsNavigator presenter;
    public Preference firstPreference;
    public Preference secondPreference;
    public Preference thirdPreference;
    public Preference fourthPreference;

    /**
     * The anonymous listeners below use this accessor to read the current presenter at click time
     * instead of capturing it when they are attached.
     */
    public static ContactsNavigator getPresenter(BaseSettingsFragment fragment) {
        return fragment.presenter;
    }

    /**
     * Each lookup may return null when a screen lacks that preference, and every use of the four
     * fields checks for null first.
     */
    public abstract Preference findFourthPreference();

    public abstract Preference findThirdPreference();

    public abstract Preference findSecondPreference();

    public abstract Preference findFirstPreference();

    /**
     * The XML resource inflated in onCreatePreferences; the lookups can only find preferences
     * declared in it.
     */
    public abstract int getPreferencesResId();

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(getPreferencesResId());
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The four preferences are looked up only after super.onCreate has run.
        super.onCreate(bundle);
        this.firstPreference = findFirstPreference();
        this.secondPreference = findSecondPreference();
        this.thirdPreference = findThirdPreference();
        this.fourthPreference = findFourthPreference();
        Preference preference = this.firstPreference;
        if (preference != null) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference2) {
                    BaseSettingsFragment.getPresenter(BaseSettingsFragment.this).onFirstPreferenceClick();
                    // Returning true reports the click as handled to the preference framework.
                    return true;
                }
            });
        }
        Preference preference2 = this.secondPreference;
        if (preference2 != null) {
            preference2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference3) {
                    BaseSettingsFragment.getPresenter(BaseSettingsFragment.this).onSecondPreferenceClick();
                    return true;
                }
            });
        }
        Preference preference3 = this.thirdPreference;
        if (preference3 != null) {
            preference3.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference4) {
                    BaseSettingsFragment.getPresenter(BaseSettingsFragment.this).onThirdPreferenceClick();
                    return true;
                }
            });
        }
        Preference preference4 = this.fourthPreference;
        if (preference4 != null) {
            preference4.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference5) {
                    BaseSettingsFragment.getPresenter(BaseSettingsFragment.this).onFourthPreferenceClick();
                    return true;
                }
            });
        }
    }

    @Override
    public void openActivity(Class cls) {
        // Launches cls with an explicit intent from the hosting activity and adds no extras.
        startActivity(new Intent(getActivity(), cls));
    }

    @Override
    public void setNavigator(ContactsNavigator contactsNavigator) {
        this.presenter = contactsNavigator;
    }

    @Override
    public void setFirstThreeEnabled(boolean enabled) {
        Preference preference = this.firstPreference;
        if (preference != null) {
            preference.setEnabled(enabled);
        }
        Preference preference2 = this.secondPreference;
        if (preference2 != null) {
            preference2.setEnabled(enabled);
        }
        Preference preference3 = this.thirdPreference;
        if (preference3 != null) {
            preference3.setEnabled(enabled);
        }
    }

    @Override
    public void setFourthEnabled(boolean enabled) {
        Preference preference = this.fourthPreference;
        if (preference != null) {
            preference.setEnabled(enabled);
        }
    }

    @Override
    public void onReset() {
    }
}
