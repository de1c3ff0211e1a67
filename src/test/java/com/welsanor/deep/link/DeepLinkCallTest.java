package com.welsanor.deep.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.welsanor.frsipacute.activities.MainActivity;
import com.welsanor.frsipacute.activities.SplashActivity;
import com.welsanor.frsipacute.deep.link.DeepLinkActivity;

import com.welsanor.call.CallHost;
import com.welsanor.call.LinphoneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.RestBackend;
import testsupport.TestFrsipAcuteApplication;
import unnamed.AppUtils;

/**
 * The deep link call: a frsip://call/<number> link opens the deep link screen, which calls the number once the
 * engine is up, hands it to the main screen while it is not, or starts the app from its splash screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkCallTest {

    /**
     * Only create is driven, because the isFinishing assertion requires the hand-off to happen in
     * onCreate. getNextStartedActivity then pops the first queued start, which is the activity the
     * link was handed to.
     */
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
        // Auto start is on, and nothing in this test signs in, so the link is expected to be
        // forwarded to MainActivity rather than called.
        AppUtils.setAutoStart(context, true);

        Intent next = open("frsip://call/5551234");

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("5551234", next.getStringExtra("com.welsanor.DeepLinkActivity.NUMBER_TO_CALL"));
    }

    @Test
    @Config(application = TestFrsipAcuteApplication.class)
    public void signedInALinkOpenedOnTheDeviceCallsItsNumber() throws Exception {
        CallHost host = new CallHost();
        try (RestBackend backend = new RestBackend()) {
            host.signIn(backend);

            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("frsip://call/5551234"))
                    .addCategory(Intent.CATEGORY_BROWSABLE);
            // Resolving the intent, rather than naming the class, checks that a manifest filter
            // for this scheme, host and BROWSABLE category points at DeepLinkActivity.
            ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
            assertEquals(DeepLinkActivity.class.getName(), target.activityInfo.name);
            // Without exported, links from other apps could not start the activity.
            assertTrue(target.activityInfo.exported);
            // setClassName turns the resolved match into an explicit intent for buildActivity.
            Robolectric.buildActivity(DeepLinkActivity.class, link.setClassName(target.activityInfo.packageName,
                    target.activityInfo.name)).create();

            // The call screen is awaited before the core is read, so the first entry of getCalls()
            // exists by then.
            host.awaitCallScreen();
            Call call = LinphoneManager.getCore().getCalls()[0];
            assertEquals("5551234", call.getRemoteAddress().getUsername());
        } finally {
            // Runs even when an assertion fails, so the host's sign-in and core do not carry into
            // other tests.
            host.tearDown();
        }
    }

    @Test
    public void withoutAutoStartTheLinkOpensTheSplashScreen() {
        Context context = RuntimeEnvironment.getApplication();
        // With auto start off, the same link is expected to restart the app from its splash
        // screen.
        AppUtils.setAutoStart(context, false);

        Intent next = open("frsip://call/5551234");

        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
    }
}
