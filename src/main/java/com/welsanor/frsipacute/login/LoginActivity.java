/*
 * Fills in RootLoginActivity's hooks for this app. It names the main, profile and share-to screens
 * by class and creates a LoginFragment as the login screen. It also returns no QR sign-in fragment
 * and answers true to shouldSignOut. getDisplayFlags returns the same resource value that other
 * screens here use as their status bar color.
 */
package com.welsanor.frsipacute.login;

import com.welsanor.chat.activities.RootShareToActivity;
import com.welsanor.frsipacute.activities.MainActivity;
import com.welsanor.frsipacute.login.profile.ProfilesActivity;
import com.welsanor.frsipacute.share.to.ShareToActivity;
import com.welsanor.frsiplibrary.activities.profile.FrsipProfileActivity;

import org.linphone.RootMainActivity;
import org.linphone.setup.AbstractLoginFragment;
import org.linphone.setup.RootLoginActivity;

import unnamed.LoginFragment;
import unnamed.QrLoginFragment;

public class LoginActivity extends RootLoginActivity {
    @Override
    public Class<? extends RootMainActivity> getMainActivityClass() {
        return MainActivity.class;
    }

    @Override
    public AbstractLoginFragment createLoginFragment() {
        return new LoginFragment();
    }

    @Override
    public QrLoginFragment getSignInFragment() {
        return null;
    }

    @Override
    public boolean shouldSignOut() {
        return true;
    }

    @Override
    public Class<? extends FrsipProfileActivity> getProfileActivityClass() {
        return ProfilesActivity.class;
    }

    @Override
    public Class<? extends RootShareToActivity> getShareToActivityClass() {
        return ShareToActivity.class;
    }

    @Override
    public int getDisplayFlags() {
        return 2131099724;
    }

}
