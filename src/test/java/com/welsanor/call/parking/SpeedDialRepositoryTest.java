/*
 * Tests SpeedDialRepository against a NetworkManager whose Volley queue is stopped, so requests
 * stay pending and the test answers them itself. latest takes the last request queued, and answer
 * calls its deliverResponse by reflection with a JSONArray, in place of the queue's own delivery.
 * Each test fetches lists, adds an entry, and then reads the POST's data parameter to see which
 * entries the repository sends back.
 */
package com.welsanor.call.parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;
import com.welsanor.frsiplibrary.applications.FrsipApplication;
import com.welsanor.frsiplibrary.network.FrsipRequest;
import com.welsanor.frsiplibrary.profile.Profile;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import testsupport.TestFrsipAcuteApplication;
import unnamed.NetworkManager;
import unnamed.SpeedDial;

/** Speed dials: the user's and the global lists merge into one, and only the user's own entries are sent back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrsipAcuteApplication.class)
public class SpeedDialRepositoryTest {
    /**
     * Both are set fresh in holdTheRequests before every test.
     */
    private NetworkManager network;
    private SpeedDialRepository repository;

    @After
    public void dropNetwork() {
        // Stops the queue and clears the static instance, so a later test or test class does not
        // reuse this one.
        if (NetworkManager.instance != null) {
            NetworkManager.instance.requestQueue.stop();
        }
        NetworkManager.instance = null;
    }

    private static Request<?> latest(NetworkManager network) {
        List<Request<?>> pending = network.getPendingRequests();
        // Throws if nothing is pending. The tests call it only right after the repository queued a
        // request.
        return pending.get(pending.size() - 1);
    }

    /** Hands the server's list to the request's listener, as the queue does. */
    private static void answer(Request<?> request, String json) throws Exception {
        // Walks up the class chain because deliverResponse may be declared in a superclass. The
        // first one-argument method of that name, from the most specific class, is used. Volley
        // declares it protected, hence setAccessible.
        for (Class<?> c = request.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals("deliverResponse") && m.getParameterTypes().length == 1) {
                    m.setAccessible(true);
                    m.invoke(request, new JSONArray(json));
                    return;
                }
            }
        }
        // Reached only if no class in the chain declares the method.
        throw new AssertionError("no deliverResponse");
    }

    /** Alice's repository, with a request queue that holds what it is given, to be answered by the test. */
    @Before
    public void holdTheRequests() {
        FrsipApplication app = (FrsipApplication) RuntimeEnvironment.getApplication();
        Profile.setUsername(app, "alice");
        NetworkManager.setProfileAddress(app, "pbx.test");
        network = new NetworkManager(app);
        // Stopped before any request is made, so nothing is sent and every request waits in the
        // pending list.
        network.requestQueue.stop();
        // Installed as the shared instance before the repository is created.
        NetworkManager.instance = network;
        repository = new SpeedDialRepository(app);
    }

    @Test
    public void userAndGlobalListsMergeAndOnlyUserEntriesAreSaved() throws Exception {
        repository.fetchSpeedDials(null);
        // The user's list: Bob at 1001 with id 7.
        answer(latest(network), "[{\"id\":\"7\",\"firstname\":\"Bob\",\"phone_number\":\"1001\"}]");
        repository.fetchGlobalSpeedDials(null);
        // The global list repeats id 7 and number 1001 without a name, and adds Reception at 2000
        // with id 9.
        answer(latest(network), "[{\"id\":\"7\",\"phone_number\":\"1001\"},"
                + "{\"id\":\"9\",\"firstname\":\"Reception\",\"phone_number\":\"2000\"}]");

        List<SpeedDial> merged = repository.getSpeedDials();
        // The repeated entry appears once, as the user's entry with Bob's name, followed by the
        // global-only 2000, which gives two entries.
        assertEquals(2, merged.size());
        assertEquals("Bob", merged.get(0).getFirstName());
        assertFalse(merged.get(0).isGlobal());
        assertEquals("2000", merged.get(1).getNumber());
        assertTrue(merged.get(1).isGlobal());

        SpeedDial added = new SpeedDial();
        added.setContactId("12");
        added.setNumber("3003");
        // Adding 3003 posts the user's whole list.
        repository.addSpeedDial(added, null);

        FrsipRequest update = (FrsipRequest) latest(network);
        assertEquals(Request.Method.POST, update.getMethod());
        JSONArray sent = new JSONArray(update.getParams().get("data"));
        // Two entries: the user's 1001 and the new 3003. The global 2000 is not sent.
        assertEquals(2, sent.length());
        assertEquals("1001", sent.getJSONObject(0).getString("phone_number"));
        assertEquals("3003", sent.getJSONObject(1).getString("phone_number"));
    }

    @Test
    public void anEntryTheServerNoLongerReturnsIsNotSentBack() throws Exception {
        repository.fetchSpeedDials(null);
        answer(latest(network), "[{\"id\":\"7\",\"phone_number\":\"1001\"},{\"id\":\"8\",\"phone_number\":\"1002\"}]");
        // Another device removed entry 8; the next fetch no longer returns it.
        repository.fetchSpeedDials(null);
        // This answer replaces the earlier list rather than adding to it.
        answer(latest(network), "[{\"id\":\"7\",\"phone_number\":\"1001\"}]");

        SpeedDial added = new SpeedDial();
        added.setContactId("12");
        added.setNumber("3003");
        repository.addSpeedDial(added, null);

        JSONArray sent = new JSONArray(((FrsipRequest) latest(network)).getParams().get("data"));
        // 1002 is gone from the POST, which holds only the latest fetch plus the added entry.
        assertEquals(2, sent.length());
        assertEquals("1001", sent.getJSONObject(0).getString("phone_number"));
        assertEquals("3003", sent.getJSONObject(1).getString("phone_number"));
    }
}
