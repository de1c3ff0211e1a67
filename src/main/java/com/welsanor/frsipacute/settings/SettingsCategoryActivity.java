/*
 * Settings category screen whose view model is the shared ScheduleSettings instance, not a new
 * model per activity.
 */
package com.welsanor.frsipacute.settings;

import android.app.Application;

import com.welsanor.settings.v2.RootSettingsCategoryActivity;

import kotlin.jvm.internal.Intrinsics;
import unnamed.RootSettingsViewModel;
import unnamed.ScheduleRepository;

public final class SettingsCategoryActivity extends RootSettingsCategoryActivity {
    @Override
    public RootSettingsViewModel createSettingsCategoryViewModel(Application application, ScheduleRepository scheduleRepository, boolean pttEnabled) {
        Intrinsics.checkNotNullParameter(application, "application");
        Intrinsics.checkNotNullParameter(scheduleRepository, "scheduleRepository");
        // Repeated creations return the same model, so later arguments are ignored once the model
        // exists.
        return ScheduleSettings.companion.getOrCreate(application, scheduleRepository, pttEnabled);
    }
}
