package org.linphone;

import android.content.Intent;
import android.os.Bundle;

import com.welsanor.frsiplibrary.activities.FrsipBaseActivity;

import org.linphone.setup.RootLoginActivity;

import unnamed.AppUtils;
import unnamed.Logger2;

/**
 * Launcher screen. Shows the flavor's splash layout, then opens the main screen when an account is
 * signed in, else the flavor's login screen. The data and extras of the launching intent (deep
 * link number, shared files, remote wipe, sign-out flags) are handed on to the next screen.
 */
public abstract class RootSplashActivity extends FrsipBaseActivity {

    public abstract int getStatusBarColor();

    public abstract Class<? extends RootLoginActivity> getLoginActivityClass();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        int statusBarColor = getStatusBarColor();
        if (statusBarColor != 0) {
            AppUtils.setStatusBarColor(this, statusBarColor);
        }
        Intent next;
        if (AppUtils.isLoggedIn(this)) {
            Logger2.debug("Splash: signed in, opening the main screen");
            next = new Intent(this, getFrsipApplication().getMainActivityClass());
        } else {
            Logger2.debug("Splash: not signed in, opening the login screen");
            next = new Intent(this, getLoginActivityClass());
        }
        Intent launch = getIntent();
        if (launch != null) {
            next.setData(launch.getData());
            if (launch.getExtras() != null) {
                next.putExtras(launch.getExtras());
            }
        }
        startActivity(next);
        overridePendingTransition(0, 0);
        finish();
    }
}
