/*
 * Builds an attachment upload task for a signed-in profile. It then streams a 64 KiB file through
 * a ProgressEntity whose listener records each byte count and forwards it to the task. The test
 * checks that the counts rise strictly and end at the full body size, and that the task's
 * transferred bytes match that size. It also checks that each local broadcast carries the message
 * id and that the stored percentage reaches 100.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welsanor.messaging.common.Messaging;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.content.FileBody;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import testsupport.SignedInProfile;

/** Attachment upload progress: the upload body reports the bytes sent so far and the chat hears the percentage. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentUploadTaskTest {

    private Application app;

    @Before
    public void setUp() {
        app = SignedInProfile.alice();
    }

    @Test
    public void uploadProgressFollowsTheBytesWritten() throws Exception {
        File file = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 64 KiB of zero bytes, so that writeTo reports progress more than once.
            out.write(new byte[64 * 1024]);
        }
        List<String> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the message id extra of each attachmentUpdate broadcast; every one
                // must be s1.
                heard.add(intent.getStringExtra("com.welsanor.hkbu.message.id"));
            }
        }, new IntentFilter("attachmentUpdate"));
        AttachmentUploadTask task = new AttachmentUploadTask(file, "s1", "bob", app, false, 0, true, "pbx.test", null, "");
        // The task is never executed, so onPreExecute is called directly before any progress
        // arrives.
        task.onPreExecute();

        List<Long> reported = new ArrayList<>();
        ProgressEntity entity = new ProgressEntity(bytes -> {
            reported.add(bytes);
            task.updateProgress(bytes);
        });
        entity.addPart(new FormBodyPart("attachment", new FileBody(file)));
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // sent.size() is the whole multipart body, boundaries and headers included. It is larger
        // than the 65,536 file bytes, and the last reported count must equal it.
        entity.writeTo(sent);
        // Broadcasts and updates posted to the main looper are only delivered when it is idled.
        ShadowLooper.idleMainLooper();

        assertTrue(reported.size() > 1);
        for (int i = 1; i < reported.size(); i++) {
            assertTrue(reported.get(i) > reported.get(i - 1));
        }
        assertEquals(sent.size(), (long) reported.get(reported.size() - 1));
        assertEquals(sent.size(), task.attachmentExt.transferredBytes);
        assertTrue(heard.size() >= 2 && heard.stream().allMatch("s1"::equals));
        int percent = Messaging.getInstance().getAttachmentMsgIdsInProgress().get("s1");
        assertTrue("stored " + percent, percent >= 100);
    }
}
