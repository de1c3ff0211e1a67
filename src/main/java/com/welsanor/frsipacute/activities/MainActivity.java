/*
 * Configures the shared main screen for this app. Each getter answers one question from
 * RootMainActivity by returning a new fragment instance, an activity class, a resource id or a
 * string from resources. The alarm history and schedule fragments are created together with
 * presenters, which receive the fragment in their constructors. Many icon, color and label getters
 * return 0, and the alarm detail getter returns null.
 */
package com.welsanor.frsipacute.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.welsanor.call.FrsipCallScreenActivity;
import com.welsanor.contacts.refactor.main.ContactsFragment;
import com.welsanor.frsipacute.R;
import com.welsanor.frsipacute.healthcare.activities.WebActivity;
import com.welsanor.frsipacute.login.ChangePasswordActivity;
import com.welsanor.frsipacute.settings.SettingsCategoryActivity;
import com.welsanor.healthcare.activities.RootWebActivity;
import com.welsanor.history.v2.fragment.FrsipHistoryFragment;
import com.welsanor.messaging.v2.conversation.list.ConversationListFragment;
import com.welsanor.settings.v2.RootSettingsCategoryActivity;

import org.linphone.RootMainActivity;
import org.linphone.RootSplashActivity;
import org.linphone.setup.RootChangePasswordActivity;

import unnamed.AboutFragment;
import unnamed.AlarmHistoryFragment;
import unnamed.AlarmHistoryPresenter;
import unnamed.AppContactDetailFragment;
import unnamed.AppContactEditorFragment;
import unnamed.AppDialerFragment;
import unnamed.AppUtils;
import unnamed.BaseContactPickerFragment;
import unnamed.FrsipContactDetailFragment;
import unnamed.ContactEditFragment;
import unnamed.ContactEditorFragment;
import unnamed.ContactFragment;
import unnamed.ContactOptionsFragment;
import unnamed.CorporateContactFragment;
import unnamed.CorporatePickerFragment;
import unnamed.DeviceFeatures;
import unnamed.DialerFragment;
import unnamed.HistoryDetailFragment;
import unnamed.HistoryFragment;
import unnamed.ScheduleFragment;
import unnamed.SchedulePresenter;
import unnamed.ScheduleRepository;
import unnamed.SettingsPresenter;

public class MainActivity extends RootMainActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getMainMenuColor() {
        // Returns a color resource id, not a resolved color, unlike
        // CallScreenActivity.getBackgroundColor.
        return R.color.colorBackground;
    }

    @Override
    public int getStatusBarColor() {
        return R.color.colorPrimary;
    }

    @Override
    public ConversationListFragment getConversationListFragment() {
        return new ConversationListFragment();
    }

    @Override
    public FrsipHistoryFragment getHistoryFragment() {
        // Each call builds a fresh fragment, so nothing is shared between calls, and the same
        // holds for every fragment getter here.
        return new HistoryFragment();
    }

    @Override
    public Fragment getHistoryDetailFragment() {
        return new HistoryDetailFragment();
    }

    @Override
    public Fragment getAlarmHistoryFragment() {
        AlarmHistoryFragment alarmHistoryFragment = new AlarmHistoryFragment();
        // The presenter is constructed with this activity and the new fragment, and only the
        // fragment is returned to the caller.
        AlarmHistoryPresenter alarmHistoryPresenter = new AlarmHistoryPresenter(this, alarmHistoryFragment);
        return alarmHistoryFragment;
    }

    @Override
    public Fragment getAlarmDetailFragment() {
        // There is no alarm detail screen here, so callers receive null.
        return null;
    }

    @Override
    public ContactFragment getContactDetailFragment() {
        return new AppContactDetailFragment();
    }

    @Override
    public Fragment getContactEditorFragment() {
        return new AppContactEditorFragment();
    }

    @Override
    public ContactEditorFragment getContactEditFragment() {
        return new ContactEditFragment();
    }

    @Override
    public Fragment createScheduleFragment(ScheduleRepository scheduleRepository, boolean newContact, boolean isNewSchedule, SettingsPresenter.CallActionListener callListener) {
        ScheduleFragment scheduleFragment = new ScheduleFragment();
        // The caller's repository, its newContact and isNewSchedule flags and its listener pass
        // straight through. Two schedule switches come from DeviceFeatures, the numbering plan
        // switch comes from AppUtils for this activity, and the permission fragment comes from the
        // inherited getter.
        SchedulePresenter schedulePresenter = new SchedulePresenter(getApplication(),
                scheduleFragment, scheduleRepository,
                newContact, isNewSchedule, DeviceFeatures.isScheduleFeatureEnabled(),
                DeviceFeatures.isScheduleOptionEnabled(), false,
                AppUtils.isHttpNumberingPlanEnabled(this),
                callListener, getPermissionFragment());
        return scheduleFragment;
    }

    @Override
    public Fragment getContactOptionsFragment() {
        return new ContactOptionsFragment();
    }

    @Override
    public DialerFragment getDialerFragment() {
        return new AppDialerFragment();
    }

    @Override
    public Fragment getAboutFragment() {
        return new AboutFragment();
    }

    @Override
    public int getChatIcon() {
        // 0 is never a valid Android resource id, so this getter and the other zero-returning
        // icon, color and label getters supply no resource.
        return 0;
    }

    @Override
    public int getSettingsIcon() {
        return 0;
    }

    @Override
    public int getConnectionStatusColor() {
        return 0;
    }

    @Override
    public int getContactsIcon() {
        return 0;
    }

    @Override
    public Class<? extends RootSplashActivity> getSplashActivityClass() {
        return SplashActivity.class;
    }

    @Override
    public String getAccountName() {
        // The account name and type are read from string resources on every call rather than being
        // cached.
        return getResources().getString(R.string.app_name);
    }

    @Override
    public String getAccountType() {
        return getResources().getString(R.string.account_type);
    }

    @Override
    public int getPhonebookLabel() {
        return 0;
    }

    @Override
    public int getFrsipContactLabel() {
        return 0;
    }

    @Override
    public int getHistoryIcon() {
        return 0;
    }

    @Override
    public Class<? extends RootChangePasswordActivity> getChangePasswordClass() {
        return ChangePasswordActivity.class;
    }

    @Override
    public Class<? extends FrsipCallScreenActivity> getCallScreenClass() {
        // Points at this package's CallScreenActivity, which in turn names MainActivity as its
        // call activity, so the two classes refer to each other.
        return CallScreenActivity.class;
    }

    @Override
    public Fragment getContactsFragment() {
        return new ContactsFragment();
    }

    @Override
    public int getStatusViewColor() {
        return 0;
    }

    @Override
    public Class<? extends RootSettingsCategoryActivity> getSettingsActivityClass() {
        return SettingsCategoryActivity.class;
    }

    @Override
    public Class<? extends RootWebActivity> getWebActivityClass() {
        return WebActivity.class;
    }

    @Override
    public String getBrowserUrl() {
        return "";
    }

    @Override
    public BaseContactPickerFragment getCorporatePickerFragment() {
        return new CorporatePickerFragment();
    }

    @Override
    public FrsipContactDetailFragment getCorporateContactFragment() {
        return new CorporateContactFragment();
    }

    @Override
    public int getCallTabIconRes() {
        return 0;
    }

    @Override
    public int getTabIndicatorColor() {
        return 0;
    }

    @Override
    public int getTabTextColor() {
        return 0;
    }

    @Override
    public String getContactsAuthority() {
        // The contacts authority is the sync_content_authority string, read from resources in the
        // same way as the account values.
        return getResources().getString(R.string.sync_content_authority);
    }
}
