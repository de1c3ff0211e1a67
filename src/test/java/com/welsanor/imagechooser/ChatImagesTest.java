/*
 * Drives a chat's image attach flows against a local XMPP server started once for the class.
 * Before each test, 201 signs in, 202 sends a chat message, and the first row of the chat list is
 * opened. The attach dialog then starts either the gallery picker or the camera screen. Pictures
 * are single-colour JPEGs written to the app's files directory and offered through the
 * FileProvider. The preview is checked by sampling the middle pixel of what it shows or of the
 * file paths it receives. Native graphics mode makes bitmaps hold and decode real pixels.
 */
package com.welsanor.imagechooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.welsanor.frsipacute.activities.MainActivity;
import com.welsanor.imagechooser.activity.NativePhotoPickerActivity;
import com.welsanor.imagechooser.activity.PreviewImageActivity;
import com.welsanor.imagechooser.camera.CameraActivity;
import com.welsanor.messaging.v2.message.list.MessageListActivity;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import standin.RestBackend;
import testsupport.Prosody;
import testsupport.SignIn;
import testsupport.TestFrsipAcuteApplication;
import testsupport.Xmpp;
import welsanor.com.root.R;

/** Pictures for a chat, signed in from the launcher: picked from the gallery or taken with the camera, then previewed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrsipAcuteApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatImagesTest {
    /**
     * Shared by every test in the class; started in startXmpp and closed in stopXmpp.
     */
    private static Prosody prosody;
    private RestBackend backend;
    private XMPPTCPConnection bob;
    /**
     * The conversation opened in openChat, whose attachment button attach taps.
     */
    private MessageListActivity chat;

    @BeforeClass
    public static void startXmpp() throws Exception {
        // Accounts 201 and 202 with their passwords: 201 is the app's user, 202 the other party.
        prosody = Prosody.start("127.0.0.1", Map.of("201", "4711", "202", "4712"));
    }

    @AfterClass
    public static void stopXmpp() throws Exception {
        prosody.close();
    }

    @Before
    public void openChat() throws Exception {
        backend = new RestBackend();
        MainActivity main = Xmpp.signIn(backend, prosody, "201", "4711");
        bob = Xmpp.peer(prosody, "202", "4712");
        // Bob's message makes the conversation exist, so the chat list has a first row to tap.
        Message hello = new Message(JidCreate.entityBareFrom("201@" + prosody.domain), "send me a photo");
        hello.setType(Message.Type.chat);
        bob.sendStanza(hello);
        main.tabLayout.getTabAt(0).select();
        // executePendingTransactions returns false once nothing is left to run, so the list
        // fragment is in place before it is looked up.
        SignIn.idleUntil(() -> !main.getSupportFragmentManager().executePendingTransactions());
        Fragment list = main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        RecyclerView rows = list.requireView().findViewById(R.id.chatsList);
        // Waits for both an item and its bound view holder, since the click needs the row's view.
        SignIn.idleUntil(() -> rows.getAdapter().getItemCount() > 0 && rows.findViewHolderForAdapterPosition(0) != null);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Robolectric records the start without launching anything, so the chat is built by hand
        // from the started intent.
        chat = Robolectric.buildActivity(MessageListActivity.class, SignIn.nextStarted(main, MessageListActivity.class)).setup().get();
        // Granted once the chat exists and before any test taps an attach option.
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
    }

    @After
    public void tearDown() {
        bob.disconnect();
        Xmpp.tearDown();
        backend.close();
    }

    @Test
    public void twoPicturesPickedFromTheGalleryAreShownInThePreview() throws Exception {
        // Row 1 of the attach dialog must open the photo picker; attach asserts which screen was
        // started.
        Activity picker = Robolectric.buildActivity(NativePhotoPickerActivity.class, attach(1, NativePhotoPickerActivity.class)).setup().get();
        // The intent the picker started for a result; it is the key under which the result is
        // handed back.
        Intent gallery = shadowOf(picker).getNextStartedActivityForResult().intent;
        // Two URIs in one ClipData, as a multi-select gallery returns them, red first.
        ClipData picked = ClipData.newRawUri("", gallery(picture("red.jpg", Color.RED)));
        picked.addItem(new ClipData.Item(gallery(picture("blue.jpg", Color.BLUE))));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, result);
        PreviewImageActivity preview = Robolectric.buildActivity(PreviewImageActivity.class,
                SignIn.nextStarted(picker, PreviewImageActivity.class)).setup().get();

        assertEquals(2, ((ViewPager) preview.findViewById(R.id.vpPreview)).getAdapter().getCount());
        // The preview's first page shows the first picked picture, so the middle pixel is red.
        assertRed(shownPixel(preview));
    }

    @Test
    public void twoPicturesOfTheSameNameAreBothPreviewed() throws Exception {
        Activity picker = Robolectric.buildActivity(NativePhotoPickerActivity.class, attach(1, NativePhotoPickerActivity.class)).setup().get();
        Intent gallery = shadowOf(picker).getNextStartedActivityForResult().intent;
        // Same file name in two folders: the preview must keep both pictures rather than let one
        // replace the other.
        ClipData picked = ClipData.newRawUri("", gallery(picture("holiday/photo.jpg", Color.RED)));
        picked.addItem(new ClipData.Item(gallery(picture("work/photo.jpg", Color.BLUE))));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, result);
        // Only the paths in the preview intent's images extra are read; no preview activity is
        // built here.
        List<String> previewed = SignIn.nextStarted(picker, PreviewImageActivity.class).getStringArrayListExtra("images");

        // Red then blue: each file keeps its own content and the pick order.
        assertRed(middlePixel(previewed.get(0)));
        assertBlue(middlePixel(previewed.get(1)));
    }

    @Test
    public void theCameraScreenOpensAndItsPictureIsPreviewed() throws Exception {
        // Row 2 of the attach dialog must open the camera screen.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, attach(2, CameraActivity.class)).setup().get();
        assertNotNull(camera.findViewById(R.id.tvTextureView));

        // Robolectric's camera gives no frames: the picture it would have saved.
        camera.onPictureTaken(picture("shot.jpg", Color.GREEN));
        PreviewImageActivity preview = Robolectric.buildActivity(PreviewImageActivity.class,
                SignIn.nextStarted(camera, PreviewImageActivity.class)).setup().get();

        assertGreen(shownPixel(preview));
    }

    private static void assertRed(int color) {
        // JPEG compression shifts colours slightly, so each channel is checked against a range
        // rather than an exact value; the hex colour becomes the failure message.
        assertTrue(Integer.toHexString(color), Color.red(color) > 200 && Color.green(color) < 60 && Color.blue(color) < 60);
    }

    private static void assertBlue(int color) {
        assertTrue(Integer.toHexString(color), Color.blue(color) > 200 && Color.red(color) < 60 && Color.green(color) < 60);
    }

    private static int middlePixel(String path) {
        // decodeFile returns null for an unreadable file, which then fails on the next line.
        Bitmap picture = BitmapFactory.decodeFile(path);
        // On the 40 by 30 pictures this reads pixel (20, 15).
        return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
    }

    private static void assertGreen(int color) {
        assertTrue(Integer.toHexString(color), Color.green(color) > 200 && Color.red(color) < 60 && Color.blue(color) < 60);
    }

    /** The chat's attach button and the option at this row: the screen it opens. */
    private Intent attach(int option, Class<? extends Activity> screen) {
        chat.findViewById(R.id.flAttachment).performClick();
        // The latest dialog is the one the attach button has just shown.
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The row index serves as position and id; getChildAt needs that row already laid out.
        options.performItemClick(options.getChildAt(option), option, option);
        // Runs the click's posted work so the start is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(chat).getNextStartedActivityForResult().intent;
        // Fails at once with a clear message if the option opened some other screen.
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    /** The colour in the middle of the picture the preview's page shows, once loaded. */
    private static int shownPixel(PreviewImageActivity preview) throws InterruptedException {
        ViewPager pages = preview.findViewById(R.id.vpPreview);
        // Holds the image view across rounds; the loop ends after 100 rounds or once that view has
        // a drawable.
        ImageView[] page = new ImageView[1];
        // Picasso hands over its decoded pictures in batches, after a short delay: time passes.
        for (int i = 0; i < 100 && (page[0] == null || page[0].getDrawable() == null); i++) {
            // Advancing the looper clock lets delayed deliveries fall due; the real sleep gives
            // decoding threads time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            // Searched again each round, since the pager's pages may appear only after its adapter
            // is set.
            page[0] = findImage(pages);
        }
        // If nothing loaded within the rounds, page[0] or its drawable is null here and the test
        // fails.
        Bitmap shown = ((BitmapDrawable) page[0].getDrawable()).getBitmap();
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    }

    private static ImageView findImage(View view) {
        // Depth-first in child order, returning the first ImageView met.
        if (view instanceof ImageView) {
            return (ImageView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ImageView found = findImage(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A picture in one colour, as the camera or the gallery would hold it. */
    private static File picture(String name, int color) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // Creates the folders of names such as holiday/photo.jpg.
        file.getParentFile().mkdirs();
        // One colour throughout, so any pixel sampled after scaling still holds that colour.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps the stored colour close to the one erased in.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /** The gallery's content: URI of a picture. */
    private static Uri gallery(File file) {
        // The authority must match a provider declared for the app, or getUriForFile throws.
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.welsanor.frsipacute.provider", file);
    }
}
