/*
 * Feeds ChatMessageManager.processMessages three server records and checks the stanzas handed to
 * the callback. The first record is built from fields and the second from a raw stanza string; the
 * third has neither id nor sender and is dropped. The callback must run on the main looper. An
 * empty input still calls it once, with an empty list.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;


import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import testsupport.SignedInProfile;
import testsupport.FakeRestServer;

/** Fetched chat history: server records become message stanzas, delivered on the main thread; broken records are skipped. */
@RunWith(RobolectricTestRunner.class)
public class ProcessMessagesTaskTest {

    private Application app;

    @Before
    public void setUp() {
        app = SignedInProfile.alice();
    }

    @Test
    public void turnsFetchedRecordsIntoMessageStanzas() throws Exception {
        // Record one has msgId, fromJid, body and sentAt in seconds. Record two is parsed from its
        // stanza XML. Record three lacks msgId and fromJid.
        JSONArray records = new JSONArray()
                .put(new JSONObject().put("msgId", "m1").put("fromJid", "bob@pbx.test").put("body", "hi").put("sentAt", 1_700_000_000L))
                .put(new JSONObject().put("stanza", "<message xmlns='jabber:client' id='m2' type='chat' from='carol@pbx.test' to='alice@pbx.test'><body>raw</body></message>"))
                .put(new JSONObject().put("body", "no id, no sender"));
        AtomicReference<List<Message>> result = new AtomicReference<>();
        // AtomicReference lets the lambda store values that the test reads after idling.
        AtomicReference<Boolean> onMainThread = new AtomicReference<>();

        new ChatMessageManager(app).processMessages(app, records, "alice@pbx.test", false, true, list -> {
            onMainThread.set(Looper.myLooper() == Looper.getMainLooper());
            result.set(list);
        });
        FakeRestServer.idleUntil(() -> result.get() != null);

        List<Message> messages = result.get();
        // Two messages, not three: the broken record is skipped and the other two keep their
        // order.
        assertEquals(2, messages.size());
        assertTrue(onMainThread.get());
        Message fetched = messages.get(0);
        assertEquals("m1", fetched.getStanzaId());
        assertEquals(Message.Type.chat, fetched.getType());
        assertEquals("bob@pbx.test", fetched.getFrom().toString());
        // The record has no to field, so this address comes from the user JID argument.
        assertEquals("alice@pbx.test", fetched.getTo().toString());
        assertEquals("hi", fetched.getBody());
        DelayInformation delay = fetched.getExtension(DelayInformation.ELEMENT, DelayInformation.NAMESPACE);
        assertNotNull(delay);
        // sentAt is in seconds and the delay stamp in milliseconds, so 1_700_000_000 becomes
        // 1_700_000_000_000.
        assertEquals(1_700_000_000_000L, delay.getStamp().getTime());
        assertEquals("m2", messages.get(1).getStanzaId());
        assertEquals("raw", messages.get(1).getBody());

        List<List<Message>> none = new ArrayList<>();
        // No idling here, so for an empty array the callback must already have run when
        // processMessages returns.
        new ChatMessageManager(app).processMessages(app, new JSONArray(), "alice@pbx.test", false, true, none::add);
        assertEquals(1, none.size());
        assertTrue(none.get(0).isEmpty());
    }
}
