/*
 * Configures the shared call screen for this app by naming the main, call service and more-calls
 * classes and by supplying its colors.
 */
package com.welsanor.frsipacute.activities;

import android.app.Activity;

import com.welsanor.call.RootCallScreenActivity;
import com.welsanor.call.more.FrsipMoreCallsActivity;
import com.welsanor.call.service.FrsipCallService;
import com.welsanor.frsipacute.R;
import com.welsanor.frsipacute.call.CallService;
import com.welsanor.frsipacute.call.more.MoreCallsActivity;

import androidx.core.content.ContextCompat;

public final class CallScreenActivity extends RootCallScreenActivity {
    @Override
    public Class<? extends Activity> getCallActivityClass() {
        return MainActivity.class;
    }

    @Override
    public int getBackgroundColor() {
        // Resolves an actual color value through ContextCompat, whereas getPrimaryColor returns
        // the raw resource id, so callers must treat the two values differently.
        return ContextCompat.getColor(this, R.color.colorBackground);
    }

    @Override
    public int getPrimaryColor() {
        return R.color.colorPrimary;
    }

    @Override
    public Class<? extends FrsipCallService> getCallServiceClass() {
        return CallService.class;
    }

    @Override
    public Class<? extends FrsipMoreCallsActivity> getMoreCallsActivityClass() {
        return MoreCallsActivity.class;
    }
}
