/*
 * Share-target screen that supplies its theme color and LoginActivity as the login screen, and can
 * start FrsipAcuteService.
 */
package com.welsanor.frsipacute.share.to;

import android.app.Activity;
import android.content.Intent;

import com.welsanor.chat.activities.RootShareToActivity;
import com.welsanor.frsipacute.login.LoginActivity;
import com.welsanor.frsipacute.services.FrsipAcuteService;

public class ShareToActivity extends RootShareToActivity {
    @Override
    public int getThemeColorRes() {
        return 2131099724;
    }

    @Override
    public Class<? extends Activity> getLoginActivityClass() {
        return LoginActivity.class;
    }

    @Override
    public void startAcuteService() {
        // An explicit MAIN intent with no bundle, so FrsipAcuteService skips alert handling and
        // runs only its inherited start logic.
        startService(new Intent("android.intent.action.MAIN").setClass(this, FrsipAcuteService.class));
    }
}
