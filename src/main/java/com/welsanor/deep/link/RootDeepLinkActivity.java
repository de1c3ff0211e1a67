/*
 * Turns an incoming link or intent into a call attempt and always closes itself afterwards. The
 * number comes from the link path or, when there is no link data, from intent extras. The activity
 * then opens the splash screen, places a direct outgoing call, hands the number to the main
 * activity, or calls or dials through CallMaker, depending on readiness and the video flag.
 * Subclasses choose the splash and main activity classes.
 */
package com.welsanor.deep.link;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.welsanor.call.CallManager;
import com.welsanor.call.maker.CallMaker;

import org.linphone.RootMainActivity;
import org.linphone.RootSplashActivity;

import unnamed.AppUtils;
import unnamed.DeviceFeatures;
import unnamed.Logger2;

public abstract class RootDeepLinkActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String number = "";
        boolean isVideoCall = false;
        // Link data takes priority over extras: when a URI is present, the extras are ignored,
        // including the video flag.
        if (getIntent().getData() != null) {
            Uri uri = getIntent().getData();
            String path = uri.getPath();
            if (path != null) {
                // Every slash is removed, not only the leading one, so path /12345 gives 12345 and
                // /12/345 also gives 12345.
                number = path.replace("/", "");
                Logger2.log("Deep link. number = %s", number);
            }
        } else if (getIntent().hasExtra("com.welsanor.DeepLinkActivity.NUMBER_TO_CALL")) {
            number = getIntent().getStringExtra("com.welsanor.DeepLinkActivity.NUMBER_TO_CALL");
            String name = "";
            if (getIntent().hasExtra("com.welsanor.DeepLinkActivity.NAME")) {
                name = getIntent().getStringExtra("com.welsanor.DeepLinkActivity.NAME");
            }
            if (getIntent().hasExtra("com.welsanor.DeepLinkActivity.IS_VIDEO_CALL")) {
                isVideoCall = getIntent().getBooleanExtra("com.welsanor.DeepLinkActivity.IS_VIDEO_CALL", false);
            }

            Logger2.log("From activity. number = %s, name = %s, isVideoCall = %s", number, name, isVideoCall);
        }
        // An empty number, such as one from a link with no path, sends the user to the splash
        // screen, just as disabled auto start does.
        if (!AppUtils.isAutoStartEnabled(this) || number.isEmpty()) {
            // we can't make call, go to splash screen
            startActivity(new Intent(this, getSplashActivityClass()));
        } else {
            if (DeviceFeatures.isDirectCallEnabled(this)) {
                CallMaker.startOutgoingCall(this, number);
            } else {
                if (!CallManager.isReadyForCalls()) {
                    Intent intent = new Intent(this, getMainActivityClass());
                    // When calls are not ready yet, the number travels to the main activity under
                    // the same extra key that this activity reads.
                    intent.putExtra("com.welsanor.DeepLinkActivity.NUMBER_TO_CALL", number);
                    startActivity(intent);
                } else {
                    if (isVideoCall) {
                        CallMaker.makeCall(this, number);
                    } else {
                        CallMaker.dialNumber(this, number);
                    }
                }
            }
        }
        // Runs on every branch, so this activity never stays on screen.
        finish();
    }

    public abstract Class<? extends RootSplashActivity> getSplashActivityClass();

    public abstract Class<? extends RootMainActivity> getMainActivityClass();
}
