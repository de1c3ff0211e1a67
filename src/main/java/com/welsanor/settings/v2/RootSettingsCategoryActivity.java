/*
 * Hosts one settings category screen. onCreate builds a ScheduleRepository, obtains the shared
 * view model from the subclass factory, and sets up the toolbar with an up arrow. It then reads a
 * Category from the "type" intent extra, titles the action bar with that category's string
 * resource and calls showCategory. showCategory maps the category to a fragment, passing the view
 * model to most of them, and puts it in flContainer. Without a "type" extra no category fragment
 * is added and category stays null.
 */
package com.welsanor.settings.v2;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.welsanor.settings.data.source.remote.ScheduleRemoteDataSource;
import com.welsanor.settings.v2.categories.CallSettingFragment;
import com.welsanor.settings.v2.categories.HealthCareSettingFragment;
import com.welsanor.settings.v2.categories.NotificationsSettingFragment;
import com.welsanor.settings.v2.categories.NumberingSettingFragment;
import com.welsanor.settings.v2.categories.PTTSettingFragment;

import welsanor.com.root.R;

import java.io.Serializable;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.linphone.setup.RootLoginActivity;

import unnamed.BroadcastMessageSettingFragment;
import unnamed.CallForwardSupport;
import unnamed.DeviceFeatures;
import unnamed.ChangeStatusFragment;
import unnamed.ChatSettingFragment;
import unnamed.ContactOptionsFragment;
import kotlin.jvm.internal.Intrinsics;
import unnamed.AppUtils;
import unnamed.ScheduleRepository;
import unnamed.RootSettingsViewModel;

public abstract class RootSettingsCategoryActivity extends AppCompatActivity {

    public String lastTitle = "";
    public Category category;
    public RootSettingsViewModel settingsCategoryViewModel;
    public Toolbar toolbar;
    public Fragment fragment;

    /**
     * Subclasses build the view model from the application, the repository and the combined
     * push-to-talk and call-forwarding flag computed in onCreate.
     */
    public abstract RootSettingsViewModel createSettingsCategoryViewModel(Application application, ScheduleRepository scheduleRepository, boolean pttEnabled);
    /**
     * Each constant carries the string resource shown as the action bar title; as an enum it is
     * Serializable and travels in the "type" extra.
     */
    public enum Category {
        CALL(R.string.call), CHAT(R.string.chat), PTT(R.string.push_to_talk), NUMBERING(R.string.numbering_plan), CONTACTS(R.string.contacts), NOTIFICATION(R.string.notifications), CHANGE_STATUS(R.string.change_status), HEALTH_CARE(R.string.health_care), BROADCAST_MESSAGE(R.string.broadcast_message);

        /**
         * Built once from values(), so getEntries returns the same list each time.
         */
        private static final EnumEntries<Category> $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries<Category> getEntries() {
            return $ENTRIES;
        }

        private final int value;

        Category(int title) {
            this.value = title;
        }

        public final int getValue() {
            return value;
        }
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    public final <T extends Serializable> T getSerializableExtraCompat(Activity activity, String key, Class<T> clazz) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            final var result = activity.getIntent().getSerializableExtra(key, clazz);
            Intrinsics.checkNotNull(result);
            return result;
        } else {
            return (T) activity.getIntent().getSerializableExtra(key);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        Application application = getApplication();
        // The repository is built from the HTTP numbering plan flag and the stored server
        // timezone, narrowed to int, as in the status editor.
        ScheduleRepository scheduleRepository = ScheduleRepository.getInstance(this, ScheduleRemoteDataSource.Companion.getInstance(this, AppUtils.isHttpNumberingPlan(this), (int) AppUtils.getStoredServerTimezone(this)));
        // Collaboration services count as enabled only when push-to-talk is licensed at login and call
        // forwarding is supported.
        settingsCategoryViewModel = createSettingsCategoryViewModel(application, scheduleRepository, DeviceFeatures.isPttEnabled(this) && CallForwardSupport.isSupported(this));
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        if (getIntent() != null && getIntent().hasExtra("type")) {
            category = getSerializableExtraCompat(this, "type", Category.class);
            // The title comes from the enum's resource, e.g. CALL shows R.string.call.
            getSupportActionBar().setTitle(getString(category.getValue()));
            showCategory(category);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Makes the toolbar's up arrow behave exactly like the back action.
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }

    public final void showCategory(Category category) {
        // Every constant has a case. The default is reached only by constants added later, and a
        // null category throws here. CHAT and CONTACTS are built without the view model.
        switch (category) {
            case CONTACTS:
                fragment = new ContactOptionsFragment();
                break;
            case CALL:
                fragment = new CallSettingFragment(settingsCategoryViewModel);
                break;
            case CHAT:
                fragment = new ChatSettingFragment();
                break;
            case PTT:
                fragment = new PTTSettingFragment(settingsCategoryViewModel);
                break;
            case NUMBERING:
                fragment = new NumberingSettingFragment(settingsCategoryViewModel);
                break;
            case NOTIFICATION:
                fragment = new NotificationsSettingFragment(settingsCategoryViewModel);
                break;
            case HEALTH_CARE:
                fragment = new HealthCareSettingFragment(settingsCategoryViewModel);
                break;
            case CHANGE_STATUS:
                fragment = new ChangeStatusFragment(settingsCategoryViewModel);
                break;
            case BROADCAST_MESSAGE:
                fragment = new BroadcastMessageSettingFragment(settingsCategoryViewModel);
                break;
            default:
                fragment = new CallSettingFragment(settingsCategoryViewModel);
        }
        // replace removes whatever fragment flContainer held. commit is asynchronous, so the
        // fragment is not yet attached when this returns, and committing after the activity has
        // saved its state throws.
        getSupportFragmentManager().beginTransaction().replace(R.id.flContainer, fragment).commit();
    }

    public final Category getCategory() {
        return category;
    }

    /**
     * Changing the category does not change the title or the shown fragment; only showCategory
     * does that.
     */
    public final void setCategory(Category category) {
        this.category = category;
    }

    public final Fragment getFragment() {
        return fragment;
    }

    /**
     * Only swaps the reference; the new fragment is not added to flContainer.
     */
    public final void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public final RootSettingsViewModel getSettingsCategoryViewModel() {
        return settingsCategoryViewModel;
    }

    /**
     * Fragments already built keep the view model they were constructed with.
     */
    public final void setSettingsCategoryViewModel(RootSettingsViewModel settingsCategoryViewModel) {
        this.settingsCategoryViewModel = settingsCategoryViewModel;
    }

    public final Toolbar getToolbar() {
        return toolbar;
    }

    public final void setToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
    }
}
