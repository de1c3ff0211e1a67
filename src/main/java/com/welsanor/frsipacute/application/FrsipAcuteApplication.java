/*
 * Configures the frSIP Acute build of the shared app framework by overriding RootApplication
 * hooks: fixed feature flags, the concrete activity and service classes the framework should
 * start, a few constants, and a startup preference. Nearly every value is a constant. The
 * exceptions are the flavor name, which varies with API level and a compatibility check, and both
 * job-service getters, which return null below API 26 (Android O). onCreate runs after the base
 * setup and forces one preference on each launch.
 */
package com.welsanor.frsipacute.application;

import android.app.Activity;
import android.app.Service;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.welsanor.call.FrsipCallScreenActivity;
import com.welsanor.call.service.FrsipCallService;
import com.welsanor.frsipacute.activities.CallScreenActivity;
import com.welsanor.frsipacute.activities.MainActivity;
import com.welsanor.frsipacute.activities.SplashActivity;
import com.welsanor.frsipacute.call.CallService;
import com.welsanor.frsipacute.login.LoginActivity;
import com.welsanor.frsipacute.messaging.MessagingJobService;
import com.welsanor.frsipacute.messaging.MessagingService;
import com.welsanor.frsipacute.provider.FrsipAcuteFileProvider;
import com.welsanor.frsipacute.services.FrsipAcuteJobService;
import com.welsanor.frsipacute.services.FrsipAcuteNotificationService;
import com.welsanor.frsipacute.services.FrsipAcuteService;
import com.welsanor.frsiplibrary.push.FrsipNotificationService;
import com.welsanor.messaging.services.FrsipMessagingJobService;
import com.welsanor.messaging.services.FrsipMessagingService;
import com.welsanor.messaging.v2.message.list.MessageListActivity;
import com.welsanor.push.GlobalMessagingService;

import org.linphone.RootApplication;
import org.linphone.RootJobService;
import org.linphone.RootService;
import org.linphone.setup.RootLoginActivity;

import unnamed.CallUtils;

/**
 * frSIP Acute application implementation.
 *
 */
public class FrsipAcuteApplication extends RootApplication {

    @Override
    public String getFlavorName() {
        // Only devices at or below API 29 (Android Q) that also pass
        // CallUtils.needsCompatibilityMode get the suffixed name. For example, API 30 always gets
        // plain "frSIP-Acute", and API 29 gets it too when the check is false.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && CallUtils.needsCompatibilityMode())
            return "frSIP-Acute/DVC-3.2.0";
        return "frSIP-Acute";
    }

    /**
     * The flags below are constants, so enabling a feature means changing its return value here.
     * Chat, voice calls, conferences, push and call history are on, and every other flag is off.
     */
    @Override
    public boolean isChatEnabled() {
        return true;
    }

    @Override
    public boolean isVideoCallEnabled() {
        return false;
    }

    @Override
    public boolean isVoiceCallEnabled() {
        return true;
    }

    @Override
    public boolean isConferenceEnabled() {
        return true;
    }

    @Override
    public boolean isPushEnabled() {
        return true;
    }

    @Override
    public boolean isContactsEnabled() {
        return false;
    }

    @Override
    public boolean isCallHistoryEnabled() {
        return true;
    }

    @Override
    public boolean isPresenceEnabled() {
        return false;
    }

    @Override
    public boolean isMultiAccountEnabled() {
        return false;
    }

    @Override
    public boolean isFileSharingEnabled() {
        return false;
    }

    @Override
    public boolean isLocationEnabled() {
        return false;
    }

    @Override
    public boolean isSecureCallEnabled() {
        return false;
    }

    @Override
    public boolean isDialerEnabled() {
        return false;
    }

    @Override
    public boolean isSmsEnabled() {
        return false;
    }

    @Override
    public boolean isFailoverEnabled() {
        return false;
    }

    @Override
    public Class<? extends FrsipCallScreenActivity> getCallScreenActivityClass() {
        return CallScreenActivity.class;
    }

    @Override
    public Class<? extends FrsipCallService> getCallServiceClass() {
        return CallService.class;
    }

    @Override
    public Class<? extends MessageListActivity> getMessageListActivityClass() {
        // Returns the shared MessageListActivity itself rather than an app-specific subclass.
        return MessageListActivity.class;
    }

    @Override
    public Class<? extends Service> getBackgroundServiceClass() {
        // The background service is the shared GlobalMessagingService, not one of this app's own
        // service classes.
        return GlobalMessagingService.class;
    }

    @Override
    public Class<? extends RootJobService> getJobServiceClass2() {
        // API 26 and above get FrsipAcuteJobService; older devices get null, so any caller must
        // accept null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return FrsipAcuteJobService.class;
        } else {
            return null;
        }
    }

    @Override
    public Class<? extends FrsipNotificationService> getNotificationServiceClass() {
        return FrsipAcuteNotificationService.class;
    }

    @Override
    public Class<? extends RootService> getRootServiceClass() {
        return FrsipAcuteService.class;
    }

    @Override
    public void onCreate() {
        // super.onCreate runs first so the framework is set up before preferences are touched.
        super.onCreate();
        // Writes true on every launch, so a false value saved earlier never survives a restart.
        // apply stores it asynchronously and does not report failure.
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putBoolean("preference_push_to_talk_controlled_with_headset", true)
                .apply();
    }

    @Override
    public int getThemeResId() {
        // Same literal as getDefaultNotificationId, but the two are separate methods, so changing
        // one does not change the other.
        return 2131232259;
    }

    /**
     * The authority is the provider's package name, for example
     * "com.welsanor.frsipacute.provider". It changes if FrsipAcuteFileProvider moves to another
     * package.
     */
    @Override
    public String getAppAuthority() {
        return FrsipAcuteFileProvider.class.getPackage().getName();
    }

    /**
     * Follows the same API 26 rule as getJobServiceClass2, returning null on older devices.
     */
    @Override
    public Class<? extends FrsipMessagingJobService> getJobServiceClass() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return MessagingJobService.class;
        } else {
            return null;
        }
    }

    @Override
    public Class<? extends FrsipMessagingService> getMessagingServiceClass() {
        return MessagingService.class;
    }

    @Override
    public Class<? extends RootLoginActivity> getLoginActivityClass() {
        return LoginActivity.class;
    }

    @Override
    public Class<? extends Activity> getMainActivityClass() {
        return MainActivity.class;
    }

    @Override
    public Class<? extends Activity> getSplashActivityClass() {
        return SplashActivity.class;
    }

    @Override
    public int getDefaultNotificationId() {
        return 2131232259;
    }
}
