/*
 * Configures the shared splash screen with this app's layout, its status bar color resource id and
 * its login activity class, while onCreate only delegates to the base class.
 */
package com.welsanor.frsipacute.activities;

import android.os.Bundle;

import com.welsanor.frsipacute.R;
import com.welsanor.frsipacute.login.LoginActivity;

import org.linphone.RootSplashActivity;
import org.linphone.setup.RootLoginActivity;

public class SplashActivity extends RootSplashActivity {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    public int getStatusBarColor() {
        return R.color.colorPrimary;
    }

    @Override
    public Class<? extends RootLoginActivity> getLoginActivityClass() {
        return LoginActivity.class;
    }
}
