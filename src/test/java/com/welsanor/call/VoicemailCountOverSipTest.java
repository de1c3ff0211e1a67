/*
 * Sends two message-summary NOTIFY bodies from the peer to the signed-in extension 201 and checks
 * the dialer's voicemail count. The licence is switched on and the dialer tab shown before the
 * notifications arrive. The first body carries no Voice-Message line, and handling it must not
 * break what follows. The second reports 3/0, three new and none old, so the count view must end
 * visible and read 3.
 */
package com.welsanor.call;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.welsanor.frsipacute.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.FragmentsAvailable;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.RestBackend;
import testsupport.TestFrsipAcuteApplication;
import unnamed.AppUtils;
import welsanor.com.root.R;

/** The mailbox state that the phone system sends over SIP (message-summary NOTIFY): the dialer shows the new voicemail count. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrsipAcuteApplication.class)
public class VoicemailCountOverSipTest {
    private final CallHost host = new CallHost();

    @After
    public void tearDown() {
        host.tearDown();
    }

    @Test
    public void aSummaryWithoutVoiceMessageLineIsSkippedAndTheNextCountIsShown() throws Exception {
        try (RestBackend backend = new RestBackend()) {
            MainActivity main = host.signIn(backend);
            AppUtils.setVoicemailLicense(main, true);
            main.showTab(FragmentsAvailable.DIALER);
            shadowOf(Looper.getMainLooper()).idle();

            // RFC 3842: the message-summary lines are optional; an empty mailbox may send none.
            host.peer().notify("201", "message-summary", "application", "simple-message-summary",
                    "Messages-Waiting: no\r\nMessage-Account: sip:201@127.0.0.1\r\n");
            host.peer().notify("201", "message-summary", "application", "simple-message-summary",
                    "Messages-Waiting: yes\r\nMessage-Account: sip:201@127.0.0.1\r\nVoice-Message: 3/0 (0/0)\r\n");
            // Both NOTIFYs are handled before this idle, so the view must show the later summary's
            // 3, not anything left from the earlier one.
            shadowOf(Looper.getMainLooper()).idle();

            TextView count = main.findViewById(R.id.tv_voicemail_count_dialer);
            assertEquals(View.VISIBLE, count.getVisibility());
            assertEquals("3", count.getText().toString());
        }
    }
}
