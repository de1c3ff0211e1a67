/*
 * Base application that subclasses complete by supplying feature switches, activity classes, image
 * loading and server lookups, while it wires startup, process foreground and background handling,
 * failover address switching and sign-out. On create it records the feature flags, fetches the CAS
 * and LAS failover managers, observes the process lifecycle, plants the log trees, registers a
 * local receiver for automatic sign-out and migrates stored preference keys once. On every
 * foreground it resets the request address to the profile host. When auto start is enabled, it
 * also starts both monitors and listens for availability broadcasts that move the address between
 * primary and backup hosts; background undoes that. Sign-out either unregisters the device
 * remotely and reports the outcome by local broadcast, or clears token, registration and push
 * state on the spot.
 */
package com.welsanor.frsiplibrary.applications;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;

import com.welsanor.frsiplibrary.R;
import com.welsanor.frsiplibrary.fcm.FirebaseHelper;
import com.welsanor.frsiplibrary.jobservices.RefreshTokenWorker;
import com.welsanor.frsiplibrary.network.DeviceRegistration;
import com.welsanor.frsiplibrary.network.FrsipRequest;
import com.welsanor.frsiplibrary.network.LogoutDeviceHelper;
import com.welsanor.frsiplibrary.profile.DatabaseHandler;
import com.welsanor.frsiplibrary.profile.LoginCredentials;
import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.frsiplibrary.utilities.failover.CasServicesManager;
import com.welsanor.frsiplibrary.utilities.failover.LasServicesManager;
import com.facebook.stetho.Stetho;

import dagger.android.support.DaggerApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AppUtils;
import unnamed.ApplicationHolder;
import unnamed.DeviceFeatures;
import unnamed.FileLogTree;
import unnamed.Logger2;
import unnamed.NetworkManager;
import unnamed.PlayServicesChecker;

/**
 * Extends {@link android.app.Application} by adding important convenience methods.
 */
@SuppressWarnings("PMD.TooManyMethods")
public abstract class FrsipApplication extends DaggerApplication
        implements FrsipRequest.FrsipRequestErrorListener.TokenExpiredListener, ApplicationHolder, LifecycleObserver {

    /**
     * The port to use when building the xmpp address.
     */
    public static int xmppPort = 5222;

    /**
     * Assigned in onCreate from the isTablet boolean resource, so isTablet reads false until
     * onCreate has run.
     */
    public boolean tablet = false;

    /**
     * A list of all objects we should notify when the application transitions between foreground
     * and background.
     */
    public ArrayList<AppStateListener> listeners = new ArrayList<>();

    /**
     * Used to start or stop monitors for failover according to app state.
     * <p>
     * i.e. if app is in foreground, then it needs to monitor for both CAS and LAS.
     */
    public CasServicesManager casServices;
    /**
     * Like casServices, stays null until onCreate fetches the shared instance, so startServices2,
     * stopServices, restartServices and getLasServices must not run before onCreate.
     */
    public LasServicesManager lasServices;

    /**
     * Feature switches supplied by subclasses; onCreate reads each of them once and hands them all
     * to DeviceFeatures before any other startup step.
     */
    public abstract boolean isPushEnabled();

    public abstract boolean isVoiceCallEnabled();

    public abstract boolean isSmsEnabled();

    public abstract boolean isChatEnabled();

    public abstract boolean isContactsEnabled();

    public abstract boolean isFailoverEnabled();

    public abstract boolean isPresenceEnabled();

    public abstract boolean isCallHistoryEnabled();

    public abstract boolean isFileSharingEnabled();

    public abstract boolean isMultiAccountEnabled();

    public abstract boolean isLocationEnabled();

    public abstract boolean isSecureCallEnabled();

    public abstract boolean isDialerEnabled();

    public abstract boolean isVideoCallEnabled();

    public abstract boolean isFcmEnabled();

    public abstract boolean isConferenceEnabled();

    public abstract String getFlavorName();

    public boolean isTablet() {
        return tablet;
    }

    public abstract int getThemeResId();

    public abstract Class<? extends Activity> getLoginActivityClass();

    public abstract Class<? extends Activity> getMainActivityClass();

    public abstract Class<? extends Activity> getSplashActivityClass();

    public abstract String getAppAuthority();

    /**
     * Resolves a number to the name of the contact it belongs to.
     *
     * @param address the number to resolve.
     * @return the contact's name; null or empty when no contact has the number.
     */
    public abstract String getDisplayNameByNumber(String address);

    public abstract void saveSettings(Map<String, Map<String, String>> allSettings);

    public abstract Map<String, String> getUserSettings(String username);

    /**
     * Formats a display name to be displayed to users.
     *
     * @param displayName the display name to format.
     * @return the formatted display name.
     */
    public abstract String formatDisplayName(String displayName);

    public abstract void clearSessionData();

    /**
     * Reached through the TokenExpiredListener interface. It shows the same toast as
     * AutoSignOutReceiver and leaves the actual sign-out steps to the subclass's
     * signOutAutomatically.
     */
    @Override
    public void onTokenExpired() {
        Toast.makeText(this, R.string.token_has_expired, Toast.LENGTH_LONG).show();
        signOutAutomatically();
    }

    public void restartServices() {
        startServices2();
    }

    public abstract void launchLoginScreen(Activity activity, String username);

    public abstract void startCall(Activity activity, String address, String sipAddress);

    public abstract void openChat(Activity activity, String username, String address);

    public abstract void showNotification(Context context, String notificationInfo);

    public abstract void loadImage(ImageView imageView, String imageUrl, boolean isRoundShape,
                                   int placeholderResId, int errorResId);

    public abstract void loadImageWithCallback(ImageView imageView, String imageUrl,
                                               boolean isRoundShape, int placeholderResId,
                                               int errorResId, LogoutCallback callback);

    public abstract void loadAvatar(ImageView imageView, String avatarUrl, boolean isRoundShape,
                                    int placeHolderResId);

    public abstract void loadAvatarWithCallback(final ImageView imageView, String avatarUrl,
                                                final boolean isRoundShape, int placeHolderResId,
                                                LogoutCallback callback);

    public abstract void requestServerInfo(String extension, final ServiceListener listener);

    /**
     * Sent as the KEY_LOGOUT_TYPE extra of the logout broadcast so receivers can tell which kind
     * of sign-out finished; signOut and unregisterDevice pass it through unchanged.
     */
    public enum SignOutType {

        NORMAL, WIPE_OUT, EXIT
    }

    /**
     * Goes through LocalBroadcastManager, so only receivers registered in this process get it. The
     * action is the same one unregisterDevice uses for its loader broadcast. Receivers tell the
     * two apart by their extras: KEY_LOGOUT_TYPE and KEY_LOGOUT_STATUS here, KEY_SHOW_LOADER
     * there.
     */
    public final void sendLogoutBroadcast(Context context, boolean isSuccess, SignOutType signOutType) {
        Logger2.debug("sending LogoutStatusBroadcast");
        Intent signOutIntent = new Intent(
                "com.welsanor.frsiplibrary.application.frsipapplication.UNREGISTER_DEVICE_BROADCAST");
        signOutIntent.putExtra(
                "com.welsanor.frsiplibrary.application.frsipapplication.KEY_LOGOUT_TYPE", signOutType);
        signOutIntent.putExtra(
                "com.welsanor.frsiplibrary.application.frsipapplication.KEY_LOGOUT_STATUS", isSuccess);
        LocalBroadcastManager
                .getInstance(context)
                .sendBroadcast(signOutIntent);
    }

    @SuppressLint("LogNotTimber")
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // MultiDex.install needs the base context, so it must follow super.attachBaseContext.
        // Running here, before onCreate, makes classes from secondary dex files loadable before
        // any startup code uses them.
        MultiDex.install(this);
        Log.d(getClass().getSimpleName(), "MultiDex installed");
    }

    /**
     * Driven by ProcessLifecycleOwner, so it fires once when the whole process leaves the
     * foreground, not for each activity. Monitors and the availability receiver are torn down
     * under the same auto start condition that onAppForegrounded uses to set them up.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        Logger2.debug("***************************App in background*****************************");
        // The result is not used here.
        AppUtils.isAnyPushAvailable(this);

        // Stop the services when supported.
        if (AppUtils.isAutoStartEnabled(this)) {
            stopServices();
            unregisterAvailabilityReceiver();
        }

        // notify listeners of the app state
        for (AppStateListener listener : listeners) {
            // Listeners must not add or remove listeners from inside onBackground or onForeground,
            // because the for-each over the ArrayList would then throw
            // ConcurrentModificationException.
            listener.onBackground();
        }

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        Logger2.debug("***************************App in foreground***************************");

        // Each foreground resets the request address to the profile's primary host, undoing any
        // earlier switch to the backup host; a port of -1 means none is stored. Example: host h
        // with port 8443 gives h:8443, port -1 gives just h. The monitors started below may switch
        // it again.
        if (Profile.getPort(this) != -1) {
            NetworkManager.setProfileAddress(this, Profile.getHost(this)
                    + ":" + Profile.getPort(this));
        } else {
            NetworkManager.setProfileAddress(this, Profile.getHost(this));
        }
        // The results are not used here.
        if (AppUtils.isAnyPushAvailable(this)) {
            AppUtils.isAutoStartEnabled(this);
        }
        // Start the services when supported.
        if (AppUtils.isAutoStartEnabled(this)) {
            startServices2();
            registerAvailabilityReceiver();
        }

        // notify listeners of the app state
        for (AppStateListener listener : listeners) {
            listener.onForeground();
        }
    }

    @Override
    public void onCreate() {
        Logger2.debug("=========================App is opened=========================");
        // Feature flags are recorded first, ahead of super.onCreate and of every other step here,
        // so the Dagger injection DaggerApplication runs in its onCreate and all later setup can
        // already read them.
        DeviceFeatures.Companion.setFeatures(this,
                isPushEnabled(),
                isVoiceCallEnabled(),
                isChatEnabled(),
                isContactsEnabled(),
                isFailoverEnabled(),
                isPresenceEnabled(),
                isCallHistoryEnabled(),
                isFileSharingEnabled(),
                isMultiAccountEnabled(),
                isLocationEnabled(),
                isSecureCallEnabled(),
                isSmsEnabled(),
                isDialerEnabled(),
                getAppAuthority(),
                getFlavorName(),
                isVideoCallEnabled(),
                isConferenceEnabled());

        super.onCreate();
        casServices = CasServicesManager.getInstance();
        lasServices = LasServicesManager.getInstance();

        // Registered only after both failover managers are assigned, because the lifecycle can
        // deliver ON_START to onAppForegrounded, which may call startServices2 and use them.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        AppUtils.migrateFrsipMobileFolder(this);
        AppUtils.migrateFrsipAcuteFolder(this);

        initLogging();

        Stetho.initializeWithDefaults(this);

        tablet = getResources().getBoolean(R.bool.isTablet);

        // The instance is kept in signOutReceiver so onTerminate can unregister the same object;
        // the filter admits only AUTOMATIC_SIGN_OUT_BROADCAST.
        signOutReceiver = new AutoSignOutReceiver();
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(
                        signOutReceiver, new IntentFilter(AUTOMATIC_SIGN_OUT_BROADCAST));

        // Runs last, after logging is planted. It reads profiles through DatabaseHandler and
        // returns at once when its stored flag shows an earlier run.
        migrateSharedPreferences();
    }

    public final void initLogging() {
        Logger2.plant(new Logger2.DebugTree());
        Logger2.plant(new FileLogTree(this));
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Logger2.debug("=========================App is terminated=========================");
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(signOutReceiver);

        // Stop the services when supported.
        if (AppUtils.isAutoStartEnabled(this)) {
            // Stops monitors under the same auto start condition that onAppBackgrounded uses.
            stopServices();
        }
    }

    /**
     * Starts the services to start monitor network changes and check for failover conditions.
     */
    public final void startServices2() {
        // Both managers are fetched in onCreate, so this must only be called after it.
        // restartServices is a plain alias for this method.
        casServices.startMonitoring(this);
        lasServices.startMonitoring(this);
    }

    /**
     * Stops the services from monitoring network changes and checking for failover conditions.
     */
    public final void stopServices() {
        casServices.stopMonitoring(this);
        lasServices.stopMonitoring();
    }

    /**
     * Both paths first cancel pending network requests and the scheduled token refresh. With
     * needsUnregister, the device is unregistered remotely and the outcome arrives later as a
     * logout broadcast; the local cleanup of the else branch is not done here. Without it, cleanup
     * is immediate and no logout broadcast is sent. The token and registration are cleared, FCM
     * and the Play services check are turned off, the request address returns to the profile
     * address and the monitors stop.
     */
    public void signOut(boolean needsUnregister, SignOutType signOutType) {
        Logger2.debug("signOut: shouldUnregisterDevice: %s", needsUnregister);
        Logger2.debug("signOut: signOutType: %s", signOutType);
        NetworkManager.getInstance(this).cancelAll();

        RefreshTokenWorker.cancelRefreshToken(this);

        if (needsUnregister) {
            Logger2.debug("signOut: unregisterDevice : %s", signOutType);
            unregisterDevice(signOutType);
        } else {
            NetworkManager.getInstance(this).clearToken();
            DeviceRegistration.clearRegistration(this);
            FirebaseHelper.disableFcm();
            PlayServicesChecker.INSTANCE.setEnabled(false);
            NetworkManager.setProfileAddress(this, Profile.getAddress(this));
            stopServices();
        }
    }

    abstract public void signOutAutomatically();


    @Override
    public LasServicesManager getLasServices() {
        return lasServices;
    }

    /**
     * The signed-in user, as stored in the profile.
     */
    public String getCurrentUser() {
        return Profile.getUsername(this);
    }

    /**
     * The address requests go to now: the profile host, or the backup host after a failover switch.
     */
    public String getServerAddress() {
        return NetworkManager.getProfileAddress(this);
    }

    /**
     * Checks if device is registered and triggers registration if not.
     */
    public void checkAndRegisterDevice() {
        Logger2.debug("checkAndRegisterDevice");
        // checks if certain data exists to do the registration
        if (!Profile.isCredentialsMissing(this)) {
            // Nothing happens when profile credentials are missing or FCM is off. For any stored
            // registration status other than 1, FCM is enabled and a push token fetch is started
            // with true and no callback.
            if (isFcmEnabled() && DeviceRegistration.getRegistrationStatus(this) != 1) {
                Logger2.debug("checkAndRegisterDevice fcm");
                FirebaseHelper.enableFcm();
                FirebaseHelper.fetchPushToken(this, true, null);
            }
        }
    }

    /**
     * custom local broadcast receiver to receive request to sign out.
     */
    public AutoSignOutReceiver signOutReceiver;

    /**
     * Action of the local broadcast that AutoSignOutReceiver handles and that onCreate registers
     * it for.
     */
    private static final String AUTOMATIC_SIGN_OUT_BROADCAST =
            "com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST";

    /**
     * To receive availability broadcasts when app is in foreground.
     */
    public final BroadcastReceiver availabilityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing EXTRA_AVAILABILITY counts as available, so the address goes back to the
            // primary host; unavailable switches to the backup host. This receiver is only
            // registered when a backup host is set.
            if (intent.getAction().equals("BROADCAST_AVAILABILITY_UPDATE")) {
                boolean isAvailable = intent.getBooleanExtra("EXTRA_AVAILABILITY", true);
                switchHttps(FrsipApplication.this,
                        isAvailable ? Profile.getHost(FrsipApplication.this)
                                : Profile.getBackupHost(FrsipApplication.this));
            }
        }

    };

    /**
     * Static entry point used by the availability receiver; it delegates to applyHttpsAddress on
     * the given application.
     */
    public static void switchHttps(FrsipApplication frsipApplication, String backupUrl) {
        frsipApplication.applyHttpsAddress(backupUrl);
    }

    /**
     * Returns early when the stored address already equals serverUrl. Otherwise the profile port
     * is appended only if one is set and serverUrl has no colon. With port 8443, h is stored as
     * h:8443, while h:9000 is stored as given. The early comparison uses serverUrl before any port
     * is added.
     */
    public final void applyHttpsAddress(String serverUrl) {
        Logger2.debug("HTTP-CasServiceMonitor: HTTPS trying to switch to %s", serverUrl);
        Logger2.debug("HTTP-CasServiceMonitor: current HTTPS address = %s",
                NetworkManager.getProfileAddress(this));

        //noinspection ConstantConditions
        if (NetworkManager.getProfileAddress(this).equals(serverUrl)) {
            // Stop the switch if no change
            return;
        }

        if (Profile.getPort(this) != -1 && !serverUrl.contains(":")) {
            NetworkManager.setProfileAddress(this, serverUrl + ":" + Profile.getPort(this));
        } else {
            NetworkManager.setProfileAddress(this, serverUrl);
        }
        Logger2.debug("HTTP-CasServiceMonitor: HTTPS switched to " + serverUrl + " successfully");
    }

    public void registerAvailabilityReceiver() {
        // Without a backup host there is nothing to switch to, so the receiver stays unregistered.
        // unregisterAvailabilityReceiver uses the same check so it pairs with this call.
        if (Profile.getBackupHost(this).isEmpty()) {
            return;
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(availabilityReceiver,
                new IntentFilter("BROADCAST_AVAILABILITY_UPDATE"));
    }

    public final void unregisterAvailabilityReceiver() {
        if (Profile.getBackupHost(this).isEmpty()) {
            return;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(availabilityReceiver);
    }

    /**
     * Sends an unregister request and broadcasts the sign out result.
     */
    public final void unregisterDevice(SignOutType signOutType) {

        // The loader broadcast goes out first, on the same action as sendLogoutBroadcast, so a
        // screen can show progress while the request runs. Each outcome ends in one logout
        // broadcast carrying the given signOutType and a success flag; the error message is not
        // passed on.
        Intent progressIntent = new Intent(
                "com.welsanor.frsiplibrary.application.frsipapplication.UNREGISTER_DEVICE_BROADCAST");
        progressIntent.putExtra(
                "com.welsanor.frsiplibrary.application.frsipapplication.KEY_SHOW_LOADER", true);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(progressIntent);
        LogoutDeviceHelper.unregisterDevice(this, Profile.getUsername(this), this,
                new LogoutDeviceHelper.LogoutListener() {

                    @Override
                    public void onError(String errorMessage) {
                        signOutWithStatus(FrsipApplication.this, FrsipApplication.this, false,
                                signOutType);
                    }

                    @Override
                    public void onSuccess() {
                        signOutWithStatus(FrsipApplication.this, FrsipApplication.this, true,
                                signOutType);
                    }
                });
    }

    public class AutoSignOutReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.debug("Automatic signout broadcast received");
            // Checks the action again even though the filter registered in onCreate admits only
            // this one. On a match it follows the same path as onTokenExpired: the token-expired
            // toast, then signOutAutomatically.
            if (intent.getAction().equals(AUTOMATIC_SIGN_OUT_BROADCAST)) {
                Toast.makeText(context, R.string.token_has_expired, Toast.LENGTH_LONG).show();
                Logger2.debug("automaticSignout() executing");
                signOutAutomatically();
            }
        }

    }

    public static void signOutWithStatus(FrsipApplication frsipApplication, Context context,
                                         boolean isSuccess, SignOutType signOutType) {
        frsipApplication.sendLogoutBroadcast(context, isSuccess, signOutType);
    }

    /**
     * Creates address out of server number to connect to.
     *
     * @return the address to connect to
     */
    @NonNull
    public static String getXmppPort(@NonNull String profileId) {
        // A non-empty profileId is prefixed with 120, so 3 gives 1203. An empty one returns
        // xmppPort as text, which is 5222 unless that public static field was changed.
        return !profileId.isEmpty() ? "120" + profileId : xmppPort + "";
    }

    @NonNull
    public static String buildLasUrl(@NonNull String host, @NonNull String address) {
        return "wss://" + host + ":8443/las-" + address + "-12124/";
    }

    @NonNull
    public final String findFullAddress(String extension) {
        // Scans every profile in the order allProfilesById returns and stops at the first whose
        // extension equals the argument. Returns an empty string when none match or the list is
        // empty. equals is called on the stored extension, so a null argument never matches.
        List<LoginCredentials> profileList =
                DatabaseHandler.Companion.getInstance(this).allProfilesById();
        for (LoginCredentials profile : profileList) {
            if (profile.getExtension().equals(extension))
                return profile.getExtension() + "@" + profile.getExtension();
        }
        return "";
    }

    public final void migrateSharedPreferences() {
        SharedPreferences tempPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored flag makes the migration run once. It is written only after all rewritten
        // keys are queued, in the same apply.
        if (tempPref.getBoolean("FrsipApplication.MIGRATED_TO_UNIQUE_PROFILE", false))
            return;
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, ?> entry : tempPref.getAll().entrySet()) {
            String key = entry.getKey();
            // Message keys: the account is the text before the first underscore with @localhost
            // removed, and the suffix runs from the last underscore. Example:
            // 101@localhost_groupMsg gives account 101 and suffix _groupMsg, rewritten as
            // findFullAddress(101) followed by _groupMsg.
            if ((key.contains("_groupMsg") || key.contains("_normalMsg")) &&
                    key.contains("localhost")) {
                String account = key.substring(0, key.indexOf("_")).replace("@localhost", "");
                String specificKey = key.substring(key.lastIndexOf("_"));
                Log.d("SHAREDPREFS_KEY", "user = " + account + ", suffix = " + specificKey);
                map.put(findFullAddress(account) + specificKey, entry.getValue().toString());
            } else if (key.contains("com.welsanor.messaging.messaging.pref.token:") &&
                    !key.contains("@")) {
                // Token keys without @ keep everything up to and including the first colon as
                // prefix, and the account follows it. For prefix:101 the new key is prefix:
                // followed by findFullAddress(101). The profile address branch below splits the
                // same way.
                String account = key.substring(key.indexOf(":") + 1);
                String specificKey = key.substring(0, key.indexOf(":") + 1);
                Log.d("SHAREDPREFS_KEY", "user = " + account + ", prefix = " + specificKey);
                map.put(specificKey + findFullAddress(account), entry.getValue().toString());
            } else if (key.contains("com.welsanor.frsiplibrary.network.PREF_PROFILE_ADDRESS") &&
                    !key.contains("@")) {
                String account = key.substring(key.indexOf(":") + 1);
                String specificKey = key.substring(0, key.indexOf(":") + 1);
                Log.d("SHAREDPREFS_KEY", "user = " + account + ", prefix = " + specificKey);
                map.put(specificKey + findFullAddress(account), entry.getValue().toString());
            } else if (key.contains("com.welsanor.key.voicemail.count")) { // count
                // Voicemail count keys start with the account and split at the first occurrence of
                // com. 101com.welsanor.key.voicemail.count gives account 101 and keeps the rest as
                // suffix.
                String account = key.substring(0, key.indexOf("com"));
                String specificKey = key.substring(key.indexOf("com"));
                Log.d("SHAREDPREFS_KEY", "user = " + account + ", prefix = " + specificKey);
                map.put(findFullAddress(account) + specificKey, entry.getValue().toString());
            }
        }
        // Old keys are left in place and only the new keys are added. Values were turned into
        // strings above, so voicemail counts are parsed back to int and everything else is stored
        // as a string.
        SharedPreferences.Editor editor = tempPref.edit();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getKey().contains("com.welsanor.key.voicemail.count"))
                editor.putInt(entry.getKey(), Integer.parseInt(entry.getValue()));
            else
                editor.putString(entry.getKey(), entry.getValue());
        }
        editor.putBoolean("FrsipApplication.MIGRATED_TO_UNIQUE_PROFILE", true);
        editor.apply();
    }

    /**
     * Listener to be passed to {@link #requestServerInfo(String, ServiceListener)} to be notified
     * of the result of the request.
     */
    public interface ServiceListener {

        /**
         * Gets triggered when the request fails with an error.
         *
         * @param errorMessageResId message resource id describing the error
         * @param errorMessage      message value describing the error
         */
        void onError(int errorMessageResId, @NonNull String errorMessage);

        /**
         * Gets triggered when a new address has been retrieved.
         *
         * @param address the new address to use from now onwards.
         */
        void onAddressChanged(@NonNull String address);
    }

    /**
     * Add an application state listener in order to get app state whether app is in foreground or
     * background.
     */
    public void addAppStateListener(AppStateListener listener) {
        // There is no duplicate check. A listener added twice is notified twice, and each
        // removeAppStateListener call removes only one occurrence.
        listeners.add(listener);
    }

    public void removeAppStateListener(AppStateListener listener) {
        // Removes a single occurrence, matched by equals, and does nothing if the listener was
        // never added.
        listeners.remove(listener);
    }

    /**
     * Callers register through addAppStateListener. Each callback runs after this class has
     * handled its own monitors for that process start or stop.
     */
    public interface AppStateListener {

        void onForeground();

        void onBackground();
    }

    public interface LogoutCallback {

        void onSuccess();

        void onFailure();
    }

}
