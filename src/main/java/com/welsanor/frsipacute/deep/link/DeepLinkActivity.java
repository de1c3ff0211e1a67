/*
 * Hands the shared deep-link screen this app's main and splash activities, the same two classes
 * FrsipAcuteApplication returns, so both entry points name identical activities.
 */
package com.welsanor.frsipacute.deep.link;

import com.welsanor.deep.link.RootDeepLinkActivity;
import com.welsanor.frsipacute.activities.MainActivity;
import com.welsanor.frsipacute.activities.SplashActivity;

import org.linphone.RootMainActivity;
import org.linphone.RootSplashActivity;

public class DeepLinkActivity extends RootDeepLinkActivity {

    @Override
    public Class<? extends RootMainActivity> getMainActivityClass() {
        return MainActivity.class;
    }

    @Override
    public Class<? extends RootSplashActivity> getSplashActivityClass() {
        return SplashActivity.class;
    }
}
