/*
 * Settings view model that points the schedule, status and timeslot screens at this package's
 * activities and is shared through one static instance. Callers go through Companion.getOrCreate,
 * which builds the instance on first use and returns that same object afterward;
 * SettingsCategoryActivity reaches it this way.
 */
package com.welsanor.frsipacute.settings;

import android.app.Application;

import com.welsanor.frsipacute.settings.schedule.TodayScheduleActivity;
import com.welsanor.frsipacute.settings.status.StatusActivity;
import com.welsanor.frsipacute.settings.timeslot.TimeslotActivity;
import com.welsanor.settings.number.status.FrsipStatusActivity;
import com.welsanor.settings.timeslot.FrsipTimeslotActivity;
import com.welsanor.settings.today.schedule.FrsipTodayScheduleActivity;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import unnamed.RootSettingsViewModel;
import unnamed.ScheduleRepository;

public final class ScheduleSettings extends RootSettingsViewModel {
    public static final Companion companion = new Companion(null);
    /**
     * Public and mutable, so setInstance or a direct assignment replaces the shared model that
     * getOrCreate later returns.
     */
    public static RootSettingsViewModel instance;

    public static final RootSettingsViewModel getInstance() {
        return instance;
    }

    public static final void setInstance(RootSettingsViewModel rootSettingsViewModel) {
        instance = rootSettingsViewModel;
    }

    public ScheduleSettings(Application application, ScheduleRepository scheduleRepository, boolean pttEnabled) {
        super(application, scheduleRepository, pttEnabled);
        // Rejects a null application or repository with an exception; pttEnabled is a primitive
        // and has no null case.
        Intrinsics.checkNotNullParameter(application, "application");
        Intrinsics.checkNotNullParameter(scheduleRepository, "scheduleRepository");
    }

    @Override
    public Class<? extends FrsipTodayScheduleActivity> getTodayScheduleActivityClass() {
        return TodayScheduleActivity.class;
    }

    @Override
    public Class<? extends FrsipStatusActivity> getStatusActivityClass() {
        return StatusActivity.class;
    }

    @Override
    public Class<? extends FrsipTimeslotActivity> getTimeslotActivityClass() {
        return TimeslotActivity.class;
    }

    public static final class Companion {
        public Companion() {
        }

        /**
         * Delegating constructor used to build the static companion field; the marker argument is
         * ignored.
         */
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Arguments matter only on the first call: once getInstance holds a model, the new
         * application, repository and pttEnabled are ignored, so a first call with pttEnabled true
         * and a later call with false both return the model built with true.
         */
        public final RootSettingsViewModel getOrCreate(Application application, ScheduleRepository scheduleRepository, boolean pttEnabled) {
            Intrinsics.checkNotNullParameter(application, "application");
            Intrinsics.checkNotNullParameter(scheduleRepository, "scheduleRepository");
            ScheduleSettings.setInstance(ScheduleSettings.getInstance() != null ? ScheduleSettings.getInstance() : new ScheduleSettings(application, scheduleRepository, pttEnabled));
            RootSettingsViewModel instance = ScheduleSettings.getInstance();
            if (instance == null) {
                Intrinsics.throwUninitializedPropertyAccessException("instance");
            }
            return instance;
        }
    }
}
