/*
 * Writes a small PNG into the app's cache directory and checks that the application's Picasso
 * instance loads it back as a Bitmap of the right width.
 */
package com.welsanor.messaging.application;

import android.graphics.Bitmap;

import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import testsupport.TestFrsipAcuteApplication;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrsipAcuteApplication.class)
public class MessagingApplicationTest {

    /** A picked image (a file:// request) loads through the app's Picasso and its request handler. */
    @Test
    public void picassoLoadsAPickedFile() throws Exception {
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A 3 by 2 bitmap is saved as PNG at quality 100. The width differs from the height,
            // so the assertion would catch the two being swapped.
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Picasso's synchronous get() must not run on the main thread, so it runs on a worker. The
        // 10 second limit makes a stalled load fail with a TimeoutException instead of hanging.
        Bitmap loaded = Executors.newSingleThreadExecutor()
                .submit(() -> Picasso.with(RuntimeEnvironment.getApplication()).load(picked).get())
                .get(10, TimeUnit.SECONDS);

        assertEquals(3, loaded.getWidth());
    }
}
