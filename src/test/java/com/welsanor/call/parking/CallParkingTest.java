package com.welsanor.call.parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.call.CallHost;
import com.welsanor.call.LinphoneManager;
import com.welsanor.frsipacute.activities.CallScreenActivity;
import com.welsanor.frsipacute.activities.MainActivity;
import com.welsanor.frsiplibrary.applications.FrsipApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.FragmentsAvailable;
import org.linphone.core.Call;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.RestBackend;
import testsupport.SignIn;
import testsupport.TestFrsipAcuteApplication;
import unnamed.AppUtils;
import unnamed.SpeedDial;
import welsanor.com.root.R;

/**
 * Call parking: the server turns it on with its spots' range, the user's speed dials in that range show on the
 * dialer as spots with the states the phone system notifies, and a call parked from the call screen goes to a free spot.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrsipAcuteApplication.class)
public class CallParkingTest {
    private final CallHost host = new CallHost();

    @After
    public void tearDown() {
        CallParkingManager.Companion.setInstance(null);
        SpeedDialRepository.Companion.setInstance(null);
        host.tearDown();
    }

    private static String dialog(String spot, String state) {
        return "<dialog-info xmlns=\"urn:ietf:params:xml:ns:dialog-info\" version=\"1\" state=\"full\" entity=\"sip:"
                + spot + "@pbx\"><dialog id=\"" + spot + "\"><state>" + state + "</state></dialog></dialog-info>";
    }

    private static int statusIcon(RecyclerView spots, int position) {
        ImageView icon = spots.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.status);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void spotsFromTheServerShowTheirStatesAndACallIsParkedOnAFreeOne() throws Exception {
        try (RestBackend backend = new RestBackend()) {
            // The user's speed dials: two in the parking range, one outside it.
            RecyclerView spots = spotsInTheDialer(backend, 2, "700", "701", "2001");
            assertEquals(2, spots.getAdapter().getItemCount());

            // The engine registers again (as it does when its registration is due) and subscribes to each spot;
            // the phone system notifies their states.
            LinphoneManager.getCore().refreshRegisters();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            host.peer().notify("700", "dialog", "application", "dialog-info+xml", dialog("700", "confirmed"));
            host.peer().notify("701", "dialog", "application", "dialog-info+xml", dialog("701", "terminated"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(R.drawable.busy, statusIcon(spots, 0));
            assertEquals(R.drawable.available, statusIcon(spots, 1));

            Call call = answerAndPark();

            assertEquals("701", call.getReferTo());
            assertEquals(Call.State.Released, call.getState());
            assertTrue(backend.received.toString(), backend.received.contains("GET /RESTful/index.php/get/frsipacute/extra/view/list"));
        }
    }

    /** A spot with no dialog is notified with an empty dialog-info, which names no spot: parking still finds the free one. */
    @Test
    public void aNotifyWithoutADialogDoesNotStopParkingOnAFreeSpot() throws Exception {
        try (RestBackend backend = new RestBackend()) {
            spotsInTheDialer(backend, 3, "700", "701", "702");

            LinphoneManager.getCore().refreshRegisters();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            host.peer().notify("700", "dialog", "application", "dialog-info+xml", dialog("700", "confirmed"));
            host.peer().notify("701", "dialog", "application", "dialog-info+xml", dialog("701", "terminated"));
            host.peer().notify("702", "dialog", "application", "dialog-info+xml",
                    "<dialog-info xmlns=\"urn:ietf:params:xml:ns:dialog-info\" version=\"1\" state=\"full\" entity=\"sip:702@pbx\"/>");
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals("701", answerAndPark().getReferTo());
        }
    }

    /**
     * Signs in with these speed dials, lets the server turn parking on (spots 700 to 709), and opens the dialer
     * once its parking list shows the given number of spots.
     */
    private RecyclerView spotsInTheDialer(RestBackend backend, int shown, String... numbers) throws Exception {
        MainActivity main = host.signIn(backend);
        JSONArray dials = new JSONArray();
        for (String number : numbers) {
            dials.put(new JSONObject().put("id", "c" + number).put("firstname", "Spot " + number)
                    .put("phone_number", number).put("type", "40"));
        }
        SpeedDialRepository.Companion.getInstance((FrsipApplication) host.app).updateSpeedDials(new SpeedDial().parseList(dials), null);
        // The server tells the app its extra settings changed.
        backend.events.command("201", "updateExtraSettings", "");
        SignIn.idleUntil(() -> AppUtils.isCallParkingEnabled(host.app)
                && backend.received.stream().anyMatch(r -> r.contains("/put/phonebook/speeddial/")));

        main.showTab(FragmentsAvailable.DIALER);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView spots = main.findViewById(R.id.call_parking_list);
        SignIn.idleUntil(() -> spots.getAdapter() != null && spots.getChildCount() == shown);
        return spots;
    }

    /** An incoming call from 202, answered on the call screen and parked. */
    private Call answerAndPark() {
        Call call = host.incoming("202");
        CallScreenActivity screen = host.awaitCallScreen();
        CallHost.swipe(screen.findViewById(R.id.sbAnswer), 2000);
        screen.findViewById(R.id.flPark).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return call;
    }
}
