/*
 * Hosts the tabbed main screen. onCreate builds the tabs from the enabled features and shows the
 * first one (or contacts when started as a picker); tab taps go through showTab, and screens
 * opened over a tab go through switchFragment onto the back stack, each entry named after its
 * FragmentsAvailable value. currentFragment and currentScreenFragment record what is shown, and
 * onBackPressed and reloadDialer read them. A number from a deep link waits in pendingNumber until
 * onResume finds the call engine ready. The flavor subclass supplies fragments, colours, icons and
 * activity classes through the abstract getters.
 */
package org.linphone;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.tabs.TabLayout;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.welsanor.call.CallManager;
import com.welsanor.call.maker.CallMaker;
import com.welsanor.contacts.refactor.edit.ContactEditorActivity;
import com.welsanor.contacts.refactor.list.ContactListFragment;
import com.welsanor.contacts.refactor.list.ContactListViewModel;
import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.settings.data.source.remote.ScheduleRemoteDataSource;
import com.welsanor.settings.v2.SettingsFragment;

import java.util.ArrayList;

import welsanor.com.root.R;

import unnamed.AnnouncementHistoryDetailFragment;
import unnamed.AppUtils;
import unnamed.ContactPicker;
import unnamed.DeviceFeatures;
import unnamed.Logger2;
import unnamed.PermissionRequester;
import unnamed.PermissionsFragment;
import unnamed.ScheduleRepository;
import unnamed.SettingsPresenter;

/**
 * The main screen: a row of tabs (conversations, call history, dialer, contacts, alarm history,
 * schedule, settings) over one content area. Screens opened from a tab (details, editors, the
 * legacy status and time-slot screens) replace the content area and go on the back stack.
 * Subclasses (the flavors) supply the fragments, colours and the activities to open.
 */
public abstract class RootMainActivity extends AppCompatActivity implements SettingsPresenter.CallActionListener {

    /**
     * An intent extra holding a number to call; handleIntent moves it into pendingNumber and
     * removes it from the intent.
     */
    public static final String NUMBER_TO_CALL = "com.welsanor.DeepLinkActivity.NUMBER_TO_CALL";

    /** Set by an editor while its unsaved-changes dialog is showing. */
    public boolean confirmationShown = false;
    /** Set when an editor's changes were thrown away. */
    public boolean fragmentDiscarded = false;
    /** The screen opened over the current tab, null while a tab itself is shown. */
    public FragmentsAvailable currentScreenFragment;
    /** The tab (or screen) the user is on. */
    public FragmentsAvailable currentFragment;
    public View headerView;
    public TextView headerText;
    public TabLayout tabLayout;
    public Toolbar toolbar;
    public Fragment dialerFragment;
    public PermissionsFragment permissionsValidator;
    /**
     * Holds one pending request: onActivityResult passes the next OK result to it and then clears
     * it.
     */
    public ImageChooserManager activityResultHandler;
    /**
     * A deep-link number waiting for onResume to find the call engine ready; null when nothing
     * waits.
     */
    public String pendingNumber;
    /**
     * The FragmentsAvailable value of each tab, in the same order as tabLayout, so an index in one
     * is the index in the other; markTab relies on this.
     */
    public final ArrayList<FragmentsAvailable> tabs = new ArrayList<>();
    /**
     * True while markTab selects a tab in code, so the tab listener does not create that tab's
     * fragment a second time.
     */
    public boolean selectingTab = false;
    /** Set when a screen started this one to pick a contact (the picker's title extra): a tap returns the pick. */
    public String pickerTitle;

    // ----- supplied by the flavor -----

    public abstract int getMainMenuColor();

    /**
     * Returning 0 from this or the other colour getters used in onCreate skips that step and
     * leaves the layout's own colour.
     */
    public abstract int getStatusBarColor();

    public abstract Fragment getConversationListFragment();

    public abstract Fragment getHistoryFragment();

    public abstract Fragment getHistoryDetailFragment();

    public abstract Fragment getAlarmHistoryFragment();

    public abstract Fragment getAlarmDetailFragment();

    public abstract Fragment getContactDetailFragment();

    public abstract Fragment getContactEditorFragment();

    public abstract Fragment getContactEditFragment();

    /**
     * Called for the SCHEDULE tab with newContact false, isNewSchedule true and this activity as
     * the call action listener.
     */
    public abstract Fragment createScheduleFragment(ScheduleRepository scheduleRepository, boolean newContact, boolean isNewSchedule, SettingsPresenter.CallActionListener callListener);

    public abstract Fragment getContactOptionsFragment();

    public abstract Fragment getDialerFragment();

    public abstract Fragment getAboutFragment();

    /**
     * Returning 0 from an icon getter gives the tab no icon, because addTab skips it.
     */
    public abstract int getChatIcon();

    public abstract int getSettingsIcon();

    public abstract int getConnectionStatusColor();

    public abstract int getContactsIcon();

    /**
     * Opened by onCreate when the user is not signed in.
     */
    public abstract Class<? extends RootSplashActivity> getSplashActivityClass();

    /**
     * The account name and type under which requestContactsSync adds the sync account.
     */
    public abstract String getAccountName();

    public abstract String getAccountType();

    public abstract int getPhonebookLabel();

    public abstract int getFrsipContactLabel();

    public abstract int getHistoryIcon();

    public abstract Class<? extends Activity> getChangePasswordClass();

    /**
     * Brought back by endCallIfNoCalls while the SIP engine still has a call.
     */
    public abstract Class<? extends Activity> getCallScreenClass();

    public abstract Fragment getContactsFragment();

    public abstract int getStatusViewColor();

    public abstract Class<? extends Activity> getSettingsActivityClass();

    /**
     * Opened by openBrowser with the page in the "url" extra.
     */
    public abstract Class<? extends Activity> getWebActivityClass();

    /**
     * Shared by help, feedback and tutorial; a null or empty URL makes openBrowser do nothing.
     */
    public abstract String getBrowserUrl();

    public abstract Fragment getCorporatePickerFragment();

    public abstract Fragment getCorporateContactFragment();

    public abstract int getCallTabIconRes();

    public abstract int getTabIndicatorColor();

    public abstract int getTabTextColor();

    /**
     * The authority that requestContactsSync makes syncable and syncs under the app's account.
     */
    public abstract String getContactsAuthority();

    // ----- life cycle -----

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Signed out (token cleared, e.g. by an automatic sign-out) while this screen was away:
        // back to the splash, which routes to the login.
        if (!AppUtils.isLoggedIn(this)) {
            startActivity(new Intent(this, getSplashActivityClass()));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        if (getStatusBarColor() != 0) {
            AppUtils.setStatusBarColor(this, getStatusBarColor());
        }
        headerView = findViewById(R.id.mainHeader);
        headerText = findViewById(R.id.mainHeaderText);
        if (getStatusViewColor() != 0) {
            headerView.setBackgroundResource(getStatusViewColor());
        }
        tabLayout = findViewById(R.id.mainTabs);
        if (getMainMenuColor() != 0) {
            tabLayout.setBackgroundResource(getMainMenuColor());
        }
        if (getTabIndicatorColor() != 0) {
            // The getter returns a colour resource id; getColor turns it into the colour value the
            // indicator needs.
            tabLayout.setSelectedTabIndicatorColor(getResources().getColor(getTabIndicatorColor()));
        }
        // commitNow attaches the permissions fragment before the tabs are built and shown; after a
        // recreation the restored one is found by its tag instead.
        ensurePermissionFragment();
        // A non-null picker title switches the screen into contact picking: it becomes the header
        // text, contacts is the first tab shown, and no contacts sync is requested.
        pickerTitle = getIntent().getStringExtra(ContactPicker.getExtraTitle());
        if (pickerTitle != null) {
            // Each contact list fragment attached from now on gets a chooser listener on its view
            // model, so a tapped contact ends this activity with the pick through returnPick; the
            // listener's first argument is not used.
            getSupportFragmentManager().addFragmentOnAttachListener((manager, fragment) -> {
                if (fragment instanceof ContactListFragment) {
                    new ViewModelProvider(fragment).get(ContactListViewModel.class).setContactChooserListener(
                            (imUser, displayName, number, email) -> returnPick(displayName, number, email));
                }
            });
        }
        // The tabs are built before the listener is registered and are added unselected, so no
        // fragment is created here.
        buildTabs();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selections made by markTab in code are ignored; only a user tap creates the
                // tab's fragment.
                if (!selectingTab) {
                    showTab((FragmentsAvailable) tab.getTag());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Tapping the current tab again rebuilds its fragment, which also clears any
                // screens opened over it.
                if (!selectingTab) {
                    showTab((FragmentsAvailable) tab.getTag());
                }
            }
        });
        // Only on a fresh start; after a recreation the fragment manager restores the content and
        // back stack itself.
        if (savedInstanceState == null && pickerTitle != null) {
            showTab(FragmentsAvailable.CONTACTS);
        } else if (savedInstanceState == null && !tabs.isEmpty()) {
            showTab(tabs.get(0));
        }
        // handleIntent removes the extra after reading it, so one intent queues its number once.
        handleIntent(getIntent());
        updateUi();
        if (savedInstanceState == null && pickerTitle == null) {
            requestContactsSync();
        }
        // Signed in to an account whose server asks for a new password: that change comes first.
        if (savedInstanceState == null && AppUtils.isChangePasswordActive(this)
                && getIntent().getBooleanExtra("org.linphone.setup.RootLoginActivity.USER_SIGN_IN", false)) {
            startActivity(new Intent(this, getChangePasswordClass()).putExtra("FirstLogin", true));
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUi();
        // The number is cleared before dialing, so a call that returns to this screen does not
        // dial it again; while the engine is not ready it waits for a later onResume.
        if (pendingNumber != null && CallManager.isReadyForCalls()) {
            String number = pendingNumber;
            pendingNumber = null;
            CallMaker.makeCall(this, number);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result leaves the handler set, so it still gets the next OK result; after
        // one delivery it is dropped.
        if (activityResultHandler != null && resultCode == RESULT_OK) {
            activityResultHandler.submit(requestCode, data);
            activityResultHandler = null;
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();
        int count = manager.getBackStackEntryCount();
        // Back first pops screens opened over the tab. The entry below the top names the screen
        // that comes back; with a single entry the tab itself comes back, so currentScreenFragment
        // becomes null. Example: entries CONTACT then FRSIPCONTACTEDIT, count 2, reads entry 0 and
        // gives CONTACT.
        if (count > 0) {
            currentScreenFragment = count > 1
                    ? FragmentsAvailable.valueOf(manager.getBackStackEntryAt(count - 2).getName()) : null;
            manager.popBackStack();
            return;
        }
        // With an empty back stack the framework's default Back handling runs.
        super.onBackPressed();
    }

    /** Hands the picked contact back to the screen that asked for it. */
    public void returnPick(String name, String number, String email) {
        // ContactPicker names the result code and the extra keys; finish returns the result to the
        // caller right away.
        setResult(ContactPicker.getResultNumberSelected(), new Intent()
                .putExtra(ContactPicker.getExtraName(), name)
                .putExtra(ContactPicker.getExtraNumber(), number)
                .putExtra(ContactPicker.getExtraEmail(), email));
        finish();
    }

    /**
     * Adds the app's account for the contacts sync adapter when it is not there yet, lets the
     * contacts authority sync under it and asks for a sync now that the user is signed in.
     */
    public void requestContactsSync() {
        Account account = new Account(getAccountName(), getAccountType());
        AccountManager accountManager = AccountManager.get(this);
        // An account of this type under any name counts, so repeated starts do not add a second
        // one.
        if (accountManager.getAccountsByType(account.type).length == 0) {
            accountManager.addAccountExplicitly(account, null, null);
        }
        // The value 1 marks the account syncable for the contacts authority.
        ContentResolver.setIsSyncable(account, getContactsAuthority(), 1);
        ContentResolver.setSyncAutomatically(account, getContactsAuthority(), true);
        Bundle extras = new Bundle();
        // SYNC_EXTRAS_MANUAL asks for a sync now, regardless of the automatic sync setting.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        ContentResolver.requestSync(account, getContactsAuthority(), extras);
    }

    /** A number handed on by the deep link screen is called once the SIP engine is ready. */
    public void handleIntent(Intent intent) {
        // A later intent with a number replaces one still waiting.
        if (intent != null && intent.hasExtra(NUMBER_TO_CALL)) {
            pendingNumber = intent.getStringExtra(NUMBER_TO_CALL);
            intent.removeExtra(NUMBER_TO_CALL);
            Logger2.debug("Main: call %s when ready", pendingNumber);
        }
    }

    public void ensurePermissionFragment() {
        // Looks up by tag first, so a recreated activity keeps the restored fragment instead of
        // adding a second one.
        permissionsValidator = (PermissionsFragment) getSupportFragmentManager().findFragmentByTag(PermissionsFragment.getFragmentTag());
        if (permissionsValidator == null) {
            permissionsValidator = PermissionsFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(permissionsValidator, PermissionsFragment.getFragmentTag()).commitNow();
        }
    }

    /**
     * Both getters return the same fragment; this one exposes it as its requester interface.
     */
    public PermissionRequester getPermissionsValidator() {
        return permissionsValidator;
    }

    public PermissionsFragment getPermissionFragment() {
        return permissionsValidator;
    }

    // ----- tabs -----

    public void buildTabs() {
        // Clearing both lists first lets buildTabs run again without duplicating tabs.
        tabs.clear();
        tabLayout.removeAllTabs();
        // The order of these calls is the tab order; contacts and settings are added without any
        // feature check, so tabs is never empty after this runs.
        if (AppUtils.isMessagingEnabled(this)) {
            addTab(FragmentsAvailable.CONVERSATIONS, getString(R.string.button_chat), getChatIcon());
        }
        if (DeviceFeatures.isSipEnabled()) {
            addTab(FragmentsAvailable.HISTORY, getString(R.string.main_tab_history), getHistoryIcon());
            addTab(FragmentsAvailable.DIALER, getString(R.string.main_tab_dialer), getCallTabIconRes());
        }
        addTab(FragmentsAvailable.CONTACTS, getString(R.string.contacts), getContactsIcon());
        if (DeviceFeatures.isHealthcareBuild()) {
            addTab(FragmentsAvailable.ALARM_HISTORY, getString(R.string.main_tab_alarms), 0);
        }
        if (DeviceFeatures.isScheduleFeatureEnabled()) {
            addTab(FragmentsAvailable.SCHEDULE, getString(R.string.main_tab_schedule), 0);
        }
        addTab(FragmentsAvailable.SETTINGS, getString(R.string.main_tab_settings), getSettingsIcon());
    }

    public void addTab(FragmentsAvailable screen, String title, int icon) {
        // The screen is stored as the tab's tag; the tab listener reads it back to know what to
        // show.
        TabLayout.Tab tab = tabLayout.newTab().setText(title).setTag(screen);
        if (icon != 0) {
            tab.setIcon(icon);
        }
        tabs.add(screen);
        // False adds the tab unselected, so no listener call and no fragment result from adding
        // it.
        tabLayout.addTab(tab, false);
    }

    /** Shows a tab's fragment in the content area, clearing the screens opened over it. */
    public void showTab(FragmentsAvailable screen) {
        if (screen == null) {
            return;
        }
        // The fragment is created before anything is popped, so a screen without a fragment leaves
        // the current content as it is.
        Fragment fragment = createFragment(screen);
        if (fragment == null) {
            return;
        }
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry before the replace, so
            // screens opened over the old tab do not come back on Back.
            manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        currentScreenFragment = null;
        currentFragment = screen;
        // Not added to the back stack, so Back does not undo a tab switch; commitAllowingStateLoss
        // lets this run after state was saved, in which case the change is not kept across a
        // recreation.
        manager.beginTransaction().replace(R.id.fragmentContainer, fragment, screen.name()).commitAllowingStateLoss();
        markTab(screen);
    }

    /** Marks the tab as selected without showing its fragment again. */
    public void markTab(FragmentsAvailable screen) {
        // Finds the tab through the shared order of tabs and tabLayout; a screen without a tab,
        // such as CONTACT, does nothing.
        int index = tabs.indexOf(screen);
        if (tabLayout == null || index < 0) {
            return;
        }
        TabLayout.Tab tab = tabLayout.getTabAt(index);
        if (tab != null && !tab.isSelected()) {
            // select() calls the tab listener before returning, so the flag set around it makes
            // the listener skip showTab.
            selectingTab = true;
            tab.select();
            selectingTab = false;
        }
    }

    public void selectSettingsTab() {
        markTab(FragmentsAvailable.SETTINGS);
    }

    public void selectContactsTab() {
        markTab(FragmentsAvailable.CONTACTS);
    }

    public void selectDialerTab() {
        markTab(FragmentsAvailable.DIALER);
    }

    public void setCurrentFragment(FragmentsAvailable fragment) {
        currentFragment = fragment;
    }

    public Fragment createFragment(FragmentsAvailable screen) {
        // Each call builds a new instance; TIMESLOTEDITOR has no case and falls to the default,
        // whose null makes showTab and switchFragment do nothing.
        switch (screen) {
            case CONVERSATIONS:
                return getConversationListFragment();
            case HISTORY:
                return getHistoryFragment();
            case HISTORY_DETAIL:
                return getHistoryDetailFragment();
            case DIALER:
                return getDialerFragment();
            case CONTACTS:
                return getContactsFragment();
            case CONTACT:
                return getContactDetailFragment();
            case FRSIPCONTACTEDIT:
                return getContactEditFragment();
            case FRSIPCONTACTOPTIONS:
                return getContactOptionsFragment();
            case ALARM_HISTORY:
                return getAlarmHistoryFragment();
            case ANNOUNCEMENT_DETAIL:
                return new AnnouncementHistoryDetailFragment();
            case SCHEDULE:
                // The schedule repository is looked up again each time the tab's fragment is
                // created.
                return createScheduleFragment(ScheduleRepository.getInstance(this,
                        ScheduleRemoteDataSource.Companion.getInstance(this, Boolean.TRUE, 0)), false, true, this);
            case SETTINGS:
                return new SettingsFragment();
            case ABOUT:
                return getAboutFragment();
            case MYSTATUS:
            // The three status screens share one fragment class.
            case STATUSMANAGER:
            case FRSIPSTATUSMANAGERNEW:
                return new SettingsActivity();
            case STEPSACTIVITY:
                return new StepsActivity();
            case ADDOVERRIDE:
                return new StatusEditorNew();
            case TIMESLOTOVERVIEW:
                return new TimeSlotManager();
            default:
                Logger2.debug("Main: no screen for %s", screen);
                return null;
        }
    }

    /**
     * Opens a screen over the current tab. With addToHistory the screen goes on the back stack so
     * Back returns to what was shown before; without it, it replaces the screen opened over the tab.
     */
    public void switchFragment(FragmentsAvailable newFragment, Bundle extras, boolean addToHistory) {
        Fragment fragment = createFragment(newFragment);
        if (fragment == null) {
            return;
        }
        if (extras != null) {
            fragment.setArguments(extras);
        }
        FragmentManager manager = getSupportFragmentManager();
        // Without history, the screen currently opened over the tab is popped first so the new one
        // takes its place. Example: CONTACT over the CONTACTS tab, then FRSIPCONTACTEDIT without
        // history leaves one entry, FRSIPCONTACTEDIT, and Back returns to the tab.
        if (!addToHistory && currentScreenFragment != null && manager.getBackStackEntryCount() > 0) {
            manager.popBackStackImmediate();
        }
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.fragmentContainer, fragment, newFragment.name());
        // Added to the back stack in both cases and named after the screen, so onBackPressed can
        // turn the name back into a FragmentsAvailable value.
        transaction.addToBackStack(newFragment.name());
        transaction.commitAllowingStateLoss();
        currentScreenFragment = newFragment;
        // A newly opened screen starts with no unsaved-changes dialog showing and nothing
        // discarded.
        confirmationShown = false;
        fragmentDiscarded = false;
    }

    public void showFragment(FragmentsAvailable fragment, Bundle extras) {
        switchFragment(fragment, extras, true);
    }

    public boolean isTablet() {
        return DeviceFeatures.isTablet(this);
    }

    /**
     * Opens the announcement detail with the tapped row's position and whether the list showed
     * only missed entries.
     */
    public void openAnnouncementDetail(int position, boolean missedOnly) {
        Bundle extras = new Bundle();
        extras.putInt("position", position);
        extras.putBoolean("isMissedCall", missedOnly);
        showFragment(FragmentsAvailable.ANNOUNCEMENT_DETAIL, extras);
    }

    public void onOpenAbout() {
        showFragment(FragmentsAvailable.ABOUT, null);
    }

    // ----- SettingsPresenter.CallActionListener -----

    @Override
    public void openAbout() {
        onOpenAbout();
    }

    @Override
    public void openHelp() {
        openBrowser(getBrowserUrl());
    }

    @Override
    public void openLicenses() {
        // Licenses have no screen of their own here; they open About.
        onOpenAbout();
    }

    @Override
    public void openFeedback() {
        // Help, feedback and tutorial all open the flavor's one browser URL.
        openBrowser(getBrowserUrl());
    }

    @Override
    public void openTutorial() {
        openBrowser(getBrowserUrl());
    }

    public void openBrowser(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        Intent intent = new Intent(this, getWebActivityClass());
        intent.putExtra("url", url);
        intent.putExtra("com.welsanor.key.is_showing_home_page", false);
        startActivity(intent);
    }

    // ----- header, toolbar, counters -----

    /** Shows the account and the missed-announcement count in the header. */
    public void updateUi() {
        // headerText is null when onCreate left early for the splash, and onResume still calls
        // this.
        if (headerText == null) {
            return;
        }
        // While picking a contact, the header shows the picker title instead of the account.
        if (pickerTitle != null) {
            headerText.setText(pickerTitle);
            return;
        }
        String text = AppUtils.getAccountName(this);
        int missed = Profile.getUserCounter(this);
        // Example: account name A with 3 missed announcements shows "A (3)"; with 0 only the name
        // is shown.
        if (missed > 0) {
            text = text + " (" + missed + ")";
        }
        headerText.setText(text);
        if (getConnectionStatusColor() != 0) {
            headerText.setTextColor(getResources().getColor(getConnectionStatusColor()));
        }
    }

    /** The missed-announcement counter changed: show it again. */
    public void refreshParking() {
        updateUi();
    }

    public boolean shouldHideHeader() {
        return isTablet();
    }

    public void setToolbar(Toolbar newToolbar) {
        toolbar = newToolbar;
        setSupportActionBar(newToolbar);
        if (newToolbar != null && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    public ActionBar getActionBarCompat() {
        return getSupportActionBar();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves like Back, popping a screen opened over the tab first.
        onBackPressed();
        return true;
    }

    // ----- dialer -----

    public void setDialerFragment(Fragment fragment) {
        dialerFragment = fragment;
    }

    /** Builds the dialer again, e.g. after its settings changed. */
    public void reloadDialer() {
        // Rebuilds only while the dialer tab itself is on screen; with a screen over it or another
        // tab showing nothing happens, and the next showTab builds a fresh dialer anyway.
        if (currentFragment == FragmentsAvailable.DIALER && currentScreenFragment == null) {
            showTab(FragmentsAvailable.DIALER);
        }
    }

    public void promptAddContact(String number) {
        ContactEditorActivity.startWithNumber(this, number);
    }

    /**
     * The dialer's connection status was tapped: with a call still in the SIP engine its call
     * screen comes back; with none, the call service left over from the last call is stopped.
     */
    public void endCallIfNoCalls() {
        if (CallManager.hasCoreCalls()) {
            // SINGLE_TOP reuses the call screen when it is already on top instead of stacking
            // another one.
            startActivity(new Intent(this, getCallScreenClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        } else {
            ((RootApplication) getApplication()).stopCallService();
        }
    }

    // ----- images -----

    /** The image chooser started from the settings gets the picker's result. */
    public void setActivityResultHandler(ImageChooserManager handler) {
        // onActivityResult hands this handler the next OK result and then clears it.
        activityResultHandler = handler;
    }
}
