/*
 * Calls MessageStatusFetcher.fetch against FakeRestServer and records what the callback receives.
 * A success appends two arrays, the messages and then the unacked entries; an error appends a
 * single string. The request URL comes from the server's recorded urls, to check the path and the
 * since parameter.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;


import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import testsupport.SignedInProfile;
import testsupport.FakeRestServer;

/** Message states after (re)connecting: the user's states since a time are asked for and handed over; a refused answer is an error. */
@RunWith(RobolectricTestRunner.class)
public class MessageStatusFetcherTest {

    private Application app;
    /**
     * Holds the JSONArray pair from onSuccess or the single String from onError, so the size tells
     * which callback ran.
     */
    private final List<Object> outcomes = new ArrayList<>();
    private final MessageStatusFetcher.Callback callback = new MessageStatusFetcher.Callback() {
        @Override
        public void onSuccess(JSONArray messages, JSONArray unAckedMessages) {
            outcomes.add(messages);
            outcomes.add(unAckedMessages);
        }

        @Override
        public void onError(String message) {
            outcomes.add(message);
        }
    };

    @Before
    public void setUp() {
        app = SignedInProfile.alice();
    }

    @Test
    public void handsOverTheOneToOneStatesAndTheUnacknowledgedGroupMessages() {
        FakeRestServer server = FakeRestServer.install(app, 200,
                "{\"success\":true,\"messages\":[{\"msgId\":\"m1\",\"state\":\"3\"}],\"unacked\":[{\"msgId\":\"g1\"}]}");

        MessageStatusFetcher.fetch(app, "1700000000000", callback);
        // Size 2 is what one onSuccess call adds.
        FakeRestServer.idleUntil(() -> outcomes.size() == 2);

        assertEquals(2, outcomes.size());
        assertEquals("m1", ((JSONArray) outcomes.get(0)).optJSONObject(0).optString("msgId"));
        assertEquals("g1", ((JSONArray) outcomes.get(1)).optJSONObject(0).optString("msgId"));
        // Only the prefix and suffix are checked; the segment between get/ and /user is not pinned
        // down.
        String url = server.urls.get(0);
        assertTrue(url, url.startsWith("https://pbx.test/RESTful/index.php/get/"));
        assertTrue(url, url.endsWith("/user/alice/messages/state?since=1700000000000"));

        // Cleared so the error run is judged by its own outcomes alone.
        outcomes.clear();
        // HTTP 200 with success false must go to onError and not onSuccess.
        server.answer(200, "{\"success\":false}");
        MessageStatusFetcher.fetch(app, "1700000000000", callback);
        FakeRestServer.idleUntil(() -> !outcomes.isEmpty());
        assertEquals(1, outcomes.size());
        assertTrue(outcomes.get(0) instanceof String);
    }
}
