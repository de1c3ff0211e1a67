/*
 * Presenter for the login view: the constructor stores its inputs and hands itself to the view,
 * and subscribe and unsubscribe register and remove a local receiver for the automatic sign-out
 * broadcast. login picks the server, shows a loading state and calls ServerLogin; each of the
 * three outcomes hides the loading state before it is passed to the view. The clearCredentials
 * flag starts from the remote-wipe input, can later be switched on by setRemoteWipe or set
 * directly, and is read by the view through shouldClearCredentials; clearLogin erases the stored
 * login and tells the view and the listener.
 */
package org.linphone.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welsanor.frsiplibrary.profile.Profile;

import org.linphone.RootApplication;

import welsanor.com.root.R;

import unnamed.Logger2;
import unnamed.PlayServicesChecker;
import unnamed.ServerLogin;

/**
 * Presenter of the login fragment: runs the server login (ServerLogin) and hands its outcome to
 * the view; after a sign-out with remote wipe it clears the saved login.
 */
public class LoginController implements LoginContract.Presenter {

    /**
     * The receiver reacts only to a local broadcast whose action is exactly this string.
     */
    public static final String AUTOMATIC_SIGN_OUT_BROADCAST =
            "com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST";

    /** Told about the session while the login screen is shown. */
    public interface Listener {
        /** The server ended the session (automatic sign-out) while this screen was up. */
        void onSessionExpired();

        /** The saved login was cleared (remote wipe). */
        void onSessionReset();
    }

    public final Context context;
    public final LoginContract.LoginView view;
    public final int loginMode;
    public final boolean restrictedMode;
    public final boolean signedOut;
    public boolean remoteWipe;
    public boolean clearCredentials;
    public final Listener listener;
    public String serverName;
    public boolean subscribed = false;

    /**
     * Any matching broadcast is passed to the listener; the intent's contents are not read.
     */
    public final BroadcastReceiver signOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            listener.onSessionExpired();
        }
    };

    public LoginController(Context context, LoginContract.LoginView view, int loginMode, boolean restrictedMode,
                           boolean signedOut, boolean remoteWipe, Listener listener) {
        this.context = context;
        this.view = view;
        this.loginMode = loginMode;
        this.restrictedMode = restrictedMode;
        this.signedOut = signedOut;
        this.remoteWipe = remoteWipe;
        // A remote wipe also throws away the login the fields would be filled with.
        this.clearCredentials = remoteWipe;
        this.listener = listener;
        // Called last, so every field is already set when the view gets the presenter.
        view.setPresenter(this);
    }

    /**
     * Only turns clearing on: setRemoteWipe(false) leaves a clearCredentials that was already true
     * as true.
     */
    public void setRemoteWipe(boolean remoteWipe) {
        this.remoteWipe = remoteWipe;
        if (remoteWipe) {
            clearCredentials = true;
        }
    }

    /**
     * Forgets the login: the profile, the fields shown at the next start and the SIP account.
     */
    public void clearLogin() {
        // The keys are removed in one editor commit written with apply(), then the profile is
        // cleared, and only then are the view and the listener told, in that order.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(context.getString(R.string.pref_username_toshow_saved_profile_key));
        editor.remove(context.getString(R.string.pref_passwd_toshow_saved_profile_key));
        editor.remove(context.getString(R.string.pref_domain_toshow_saved_profile_key));
        editor.remove(context.getString(R.string.pref_passwd_toshow_key));
        editor.remove(context.getString(R.string.pref_domain_toshow_key));
        editor.apply();
        Profile.clear(context);
        view.clearCredentials();
        listener.onSessionReset();
    }

    @Override
    public void subscribe() {
        // The flag makes repeated subscribe calls register the receiver once, and unsubscribe
        // remove it only when it is registered.
        if (!subscribed) {
            LocalBroadcastManager.getInstance(context).registerReceiver(signOutReceiver,
                    new IntentFilter(AUTOMATIC_SIGN_OUT_BROADCAST));
            subscribed = true;
        }
    }

    @Override
    public void unsubscribe() {
        if (subscribed) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(signOutReceiver);
            subscribed = false;
        }
    }

    @Override
    public void start() {
        view.showLoading(false, "");
    }

    @Override
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    @Override
    public void login(final String username, final String password, String domain, final boolean autoLogin) {
        // A non-empty fixed server name wins; otherwise the typed domain is trimmed, so " host "
        // becomes "host". The username is trimmed as well, the password is not.
        final String server = serverName != null && !serverName.isEmpty() ? serverName : domain.trim();
        Logger2.debug("Login: %s on %s", username, server);
        view.showLoading(true, context.getString(R.string.connecting));
        ServerLogin.loginWithoutFallback(context, server, username.trim(), password, autoLogin, false,
                unnamed.DeviceFeatures.isHealthcareBuild(), new ServerLogin.TwoFactorListener() {
                    @Override
                    public void onLoginError(String errorMsg) {
                        view.showLoading(false, "");
                        view.onLoginError(errorMsg);
                    }

                    @Override
                    public void onLoginSuccess(String sipUsername, String sipPassword, String addressResult) {
                        // Each outcome hides the loading state first, so the view never keeps the
                        // spinner after an answer.
                        view.showLoading(false, "");
                        ((RootApplication) context.getApplicationContext()).initEventDispatcher();
                        PlayServicesChecker.checkAvailability();
                        view.onLoginSuccess(username.trim(), sipUsername, sipPassword, addressResult);
                    }

                    @Override
                    public void onTwoFactorRequired(String username, String password, String address, boolean isQrCode,
                                                    String email, String registrationId, Long expiryTime) {
                        view.showLoading(false, "");
                        // The values are passed to the view in the same order they arrive.
                        view.onTwoFactorRequired(username, password, address, isQrCode, email, registrationId, expiryTime);
                    }
                });
    }

    /** The saved profiles were (re)loaded into the view: nothing is pending any more. */
    @Override
    public void onProfilesLoaded() {
        // Only clears the loading state; no other state changes.
        view.showLoading(false, "");
    }

    @Override
    public boolean shouldClearCredentials() {
        return clearCredentials;
    }

    @Override
    public void setClearCredentials(boolean clear) {
        this.clearCredentials = clear;
    }
}
