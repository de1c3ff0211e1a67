/*
 * Tests the voicemail code at two depths. The first two tests build VoiceMailRepository directly
 * and inspect the Volley requests it queues on NetworkManager. One answers its request by
 * reflection, and the other lets the queue fail a request by itself. A shared listener records the
 * success data or error message in fields. The last three sign in as 201 through the login screen
 * against a RestBackend, open VoiceMailActivity from the dialer's voicemail button, and check the
 * rows, playback and the player's release. Each test starts and ends with no NetworkManager
 * instance, so no queue carries over.
 */
package com.welsanor.call.voicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.welsanor.call.network.VoiceMailRequest;
import com.welsanor.frsiplibrary.profile.Profile;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.frsipacute.activities.MainActivity;

import org.linphone.FragmentsAvailable;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.RestBackend;
import testsupport.AndroidKeyStoreForTests;
import testsupport.SignIn;
import testsupport.TestFrsipAcuteApplication;
import unnamed.AppUtils;
import unnamed.NetworkManager;

/** Voicemail: the mailbox requests the app queues, what it makes of the server's answers, and the queue's pending list. */
@RunWith(RobolectricTestRunner.class)
public class VoiceMailRepositoryTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both start null in every test, since JUnit makes a new instance each time, and only the
     * listener sets them.
     */
    private JSONObject succeeded;
    private String failed;

    private final VoiceMailRepository.ResponseListener listener = new VoiceMailRepository.ResponseListener() {
        @Override
        public void onSuccess(JSONObject data) {
            succeeded = data;
        }

        @Override
        public void onError(String message) {
            // A null message is stored as "(null)" so that failed != null still shows that the
            // error path ran.
            failed = message == null ? "(null)" : message;
        }
    };

    @Before
    public void signedIn() {
        AndroidKeyStoreForTests.install();
        Profile.setUsername(context, "alice");
        // Also clears any NetworkManager left by an earlier test class, since the @After run alone
        // would not reach one made before this class started.
        dropNetwork();
    }

    /** Each test gets its own queue, not one another test's application left behind. */
    @After
    public void dropNetwork() {
        // Stops the queue's threads before dropping the instance, so no request from this test is
        // processed later.
        if (NetworkManager.instance != null) {
            NetworkManager.instance.requestQueue.stop();
        }
        NetworkManager.instance = null;
    }

    /** Hands a server answer to the request the way the queue does: parse, then deliver. */
    private static void answer(Request<?> request, String body) throws Exception {
        // Unlike the speed-dial helper, this one first runs the body through the request's own
        // parseNetworkResponse, so the listener gets what that parse makes of it. getMethod finds
        // only public methods, so the request's class must expose parseNetworkResponse as public.
        Method parse = request.getClass().getMethod("parseNetworkResponse", NetworkResponse.class);
        Object parsed = ((com.android.volley.Response<?>) parse.invoke(request,
                new NetworkResponse(body.getBytes(StandardCharsets.UTF_8)))).result;
        // Delivery then goes through the one-argument deliverResponse, found up the class chain
        // and made accessible.
        for (Class<?> c = request.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals("deliverResponse") && m.getParameterTypes().length == 1) {
                    m.setAccessible(true);
                    m.invoke(request, parsed);
                    return;
                }
            }
        }
        throw new AssertionError("no deliverResponse");
    }

    @Test
    public void markingReadPostsTheFlagAndAnAlreadyReadAnswerStillSucceeds() throws Exception {
        NetworkManager network = NetworkManager.getInstance(context);
        // Stopped before the request is made, so it stays pending for inspection and only the test
        // answers it.
        network.requestQueue.stop();

        new VoiceMailRepository(context).readVoiceMail("42", listener);

        // This fresh queue holds nothing else, so index 0 is the repository's request.
        VoiceMailRequest request = (VoiceMailRequest) network.getPendingRequests().get(0);
        assertEquals(Request.Method.POST, request.getMethod());
        // The path ends with the username alice and the message id 42. The URL is the assertion
        // message.
        assertTrue(request.getUrl(), request.getUrl().endsWith("/RESTful/index.php/v1/put/user/mailbox/alice/message/42"));
        // The read flag goes as the single form parameter read=true.
        assertEquals(Collections.singletonMap("read", "true"), request.getParams());

        // The server answers success false with a message about moving to the same folder, yet
        // onSuccess must run and onError must not. This answer counts as done.
        answer(request, "{\"success\":false,\"msg\":\"Cannot move to the same folder.\"}");
        assertNotNull(succeeded);
        assertEquals(null, failed);
    }

    @Test
    public void theMailboxListIsAGetAndAFailedRequestLeavesThePendingListWithItsError() throws Exception {
        // An address that makes no valid URL: the request fails in the queue without any network.
        NetworkManager.setProfileAddress(context, "[");
        // Here the queue is left running, so it picks the request up and fails it.
        NetworkManager network = NetworkManager.getInstance(context);

        new VoiceMailRepository(context).getVoiceMails(listener);

        // Checked right after queuing, before the queue has processed the request.
        List<Request<?>> pending = network.getPendingRequests();
        assertEquals(1, pending.size());
        assertEquals(Request.Method.GET, pending.get(0).getMethod());
        assertTrue(pending.get(0).getUrl(), pending.get(0).getUrl().endsWith("v1/get/user/mailbox/alice/message/view/list"));
        // Polls for up to ten seconds because the failure comes from the queue's threads and is
        // delivered through the main looper. Each round sleeps 20 ms and then idles the looper to
        // run any delivery.
        long until = System.currentTimeMillis() + 10_000;
        while (failed == null && System.currentTimeMillis() < until) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Once the error has arrived, the request is gone from the pending list and no success was
        // recorded.
        assertNotNull(failed);
        assertEquals(null, succeeded);
        assertTrue(network.getPendingRequests().isEmpty());
    }

    /** Signed in, from the dialer's voicemail button: the unread audio message shows the audio player and plays as audio, and is marked read on the server. */
    @Test
    @Config(application = TestFrsipAcuteApplication.class)
    public void unreadAudioMessagePlaysAsAudioFromTheDialer() throws Exception {
        try (RestBackend backend = new RestBackend()) {
            // Try-with-resources closes the backend before the finally block runs SignIn.tearDown,
            // so the signed-in state is cleared even when an assertion fails.
            VoiceMailActivity screen = openFromTheDialer(backend).get();
            assertEquals(screen.getString(com.welsanor.call.R.string.voice_mail), screen.getSupportActionBar().getTitle());
            RecyclerView list = screen.findViewById(com.welsanor.call.R.id.recycler_view);
            // The server's list gives two rows. Row 0 is the unread audio message, and row 1 the
            // read video message.
            SignIn.idleUntil(() -> list.getChildCount() == 2);
            RecyclerView.ViewHolder unread = list.findViewHolderForAdapterPosition(0);
            assertEquals(android.view.View.VISIBLE, unread.itemView.findViewById(com.welsanor.call.R.id.rl_audio_player).getVisibility());
            assertEquals(android.view.View.GONE, unread.itemView.findViewById(com.welsanor.call.R.id.rl_video_player).getVisibility());

            // The device's decoder: every downloaded file is a one-second recording.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            ImageView play = unread.itemView.findViewById(com.welsanor.call.R.id.iv_play_pause);
            play.performClick();
            // Playback starts asynchronously, so the test waits for the button's drawable to
            // become the pause icon.
            SignIn.idleUntil(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == com.welsanor.call.R.drawable.ic_pause);
            assertEquals(com.welsanor.call.R.drawable.ic_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
            // Playing downloaded message 1 of mailbox 201 and posted to that message's URL, which
            // is the read-marking request.
            assertTrue(backend.received.toString(), backend.received.contains("GET /RESTful/index.php/v1/get/user/mailbox/201/message/1/download"));
            assertTrue(backend.received.toString(), backend.received.contains("POST /RESTful/index.php/v1/put/user/mailbox/201/message/1"));
            assertEquals("", screen.getVoiceMailViewModel().getFilePathData().getValue()); // no video player opened
        } finally {
            SignIn.tearDown();
        }
    }

    /** Signed in, from the dialer's voicemail button: the video message already read shows the video layout, not the audio player. */
    @Test
    @Config(application = TestFrsipAcuteApplication.class)
    public void readVideoMessageShowsTheVideoLayout() throws Exception {
        try (RestBackend backend = new RestBackend()) {
            VoiceMailActivity screen = openFromTheDialer(backend).get();
            RecyclerView list = screen.findViewById(com.welsanor.call.R.id.recycler_view);
            SignIn.idleUntil(() -> list.getChildCount() == 2);
            // Row 1 is the read video message, whose item shows the video layout instead of the
            // audio player.
            RecyclerView.ViewHolder readVideo = list.findViewHolderForAdapterPosition(1);
            assertEquals(android.view.View.VISIBLE, readVideo.itemView.findViewById(com.welsanor.call.R.id.rl_video_player).getVisibility());
            assertEquals(android.view.View.GONE, readVideo.itemView.findViewById(com.welsanor.call.R.id.rl_audio_player).getVisibility());
        } finally {
            SignIn.tearDown();
        }
    }

    /** Signed in, from the dialer's voicemail button: a message played, then the user leaves the list; its player is released. */
    @Test
    @Config(application = TestFrsipAcuteApplication.class)
    public void leavingTheListAfterPlayingReleasesThePlayer() throws Exception {
        try (RestBackend backend = new RestBackend()) {
            // The controller is kept, not just the activity, so the test can drive the lifecycle
            // down to destroy.
            ActivityController<VoiceMailActivity> controller = openFromTheDialer(backend);
            RecyclerView list = controller.get().findViewById(com.welsanor.call.R.id.recycler_view);
            SignIn.idleUntil(() -> list.getChildCount() == 2);
            // The device's decoder: every downloaded file is a one-minute recording.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
            ImageView play = list.findViewHolderForAdapterPosition(0).itemView.findViewById(com.welsanor.call.R.id.iv_play_pause);
            play.performClick();
            SignIn.idleUntil(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == com.welsanor.call.R.drawable.ic_pause);
            // The adapter's private mediaPlayer is read by reflection while the message plays, so
            // that the same object can be checked after the activity is gone.
            Field field = VoiceMailListAdapter.class.getDeclaredField("mediaPlayer");
            field.setAccessible(true);
            MediaPlayer player = (MediaPlayer) field.get(list.getAdapter());

            // Back is pressed, then the activity goes through pause, stop and destroy, and the
            // looper idles for a second to run any delayed work.
            controller.get().getOnBackPressedDispatcher().onBackPressed();
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            // END is the shadow's state after release(), so the player was released once the list
            // went away.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        } finally {
            SignIn.tearDown();
        }
    }

    /** Signed in as 201 with the voicemail licence: the voicemail list that the dialer's voicemail button opens. */
    private static ActivityController<VoiceMailActivity> openFromTheDialer(RestBackend backend) throws Exception {
        // Signs in as 201 through the login screen with the given password.
        MainActivity main = SignIn.throughLoginScreen(backend, "201", "4711");
        AppUtils.setVoicemailLicense(main, true);
        main.showTab(FragmentsAvailable.DIALER);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(com.welsanor.call.R.id.flVoiceMails).performClick();
        // setup() runs create, start and resume on the activity built from the Intent that the
        // button's click started.
        return Robolectric.buildActivity(VoiceMailActivity.class, SignIn.nextStarted(main, VoiceMailActivity.class)).setup();
    }
}
