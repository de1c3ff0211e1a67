/*
 * Base activity that colors the status bar in onCreate from the subclass's getThemeColor, with 0
 * meaning the primary color resource. setupToolbar installs a toolbar as the action bar with an up
 * arrow whose click finishes the activity. Subclasses call it themselves once they have a Toolbar.
 */
package com.welsanor.messaging.v2.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welsanor.messaging.R;

import unnamed.AppUtils;
import kotlin.jvm.internal.Intrinsics;

public abstract class IMBaseActivity extends AppCompatActivity {

    /** Returns the color for the status bar, or 0 to use the primary color. */
    public abstract int getThemeColor();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getThemeColor() == 0) {
            AppUtils.setStatusBarColor(this, R.color.colorPrimary);
        } else {
            // A non-zero value goes to the same call that receives the color resource id above.
            AppUtils.setStatusBarColor(this, getThemeColor());
        }

    }

    public final void setupToolbar(Toolbar toolbar) {
        Intrinsics.checkNotNullParameter(toolbar, "toolbar");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null; the up arrow is then skipped, but the click
        // listener is still set.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(view -> onBackClicked(this, view));
    }

    public static final void onBackClicked(IMBaseActivity activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        activity.finish();
    }
}
