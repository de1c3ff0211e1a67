package com.welsanor.deep.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.welsanor.frsipacute.activities.MainActivity;
import com.welsanor.frsipacute.activities.SplashActivity;
import com.welsanor.frsipacute.deep.link.DeepLinkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppUtils;

/** The deep link call: the number in a link reaches the main screen to be called, or the app starts from its splash screen. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkCallTest {

    private Intent open(String link) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeepLinkActivity.class)
                .setData(Uri.parse(link));
        DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aLinkNumberIsHandedToTheMainScreenWhileTheEngineIsNotUp() {
        Context context = RuntimeEnvironment.getApplication();
        AppUtils.setAutoStart(context, true);

        Intent next = open("frsip://call/5551234");

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("5551234", next.getStringExtra("com.welsanor.DeepLinkActivity.NUMBER_TO_CALL"));
    }

    @Test
    public void withoutAutoStartTheLinkOpensTheSplashScreen() {
        Context context = RuntimeEnvironment.getApplication();
        AppUtils.setAutoStart(context, false);

        Intent next = open("frsip://call/5551234");

        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
    }
}
