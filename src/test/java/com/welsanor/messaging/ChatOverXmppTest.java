package com.welsanor.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static testsupport.SignIn.idleUntil;

import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.frsipacute.activities.MainActivity;
import com.welsanor.messaging.v2.data.MessageDetails;
import com.welsanor.messaging.v2.message.list.MessageListActivity;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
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
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.RestBackend;
import testsupport.Prosody;
import testsupport.SignIn;
import testsupport.TestFrsipAcuteApplication;
import testsupport.Xmpp;
import welsanor.com.root.R;

/** Chat jobs from the launcher, signed in, over the live XMPP server with the other users as plain clients. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrsipAcuteApplication.class)
public class ChatOverXmppTest {
    private static Prosody prosody;
    private RestBackend backend;
    private final List<XMPPTCPConnection> peers = new ArrayList<>();

    @BeforeClass
    public static void startXmpp() throws Exception {
        prosody = Prosody.start("127.0.0.1", Map.of("201", "4711", "202", "4712", "203", "4713"));
    }

    @AfterClass
    public static void stopXmpp() throws Exception {
        prosody.close();
    }

    @Before
    public void startBackend() throws Exception {
        backend = new RestBackend();
    }

    @After
    public void tearDown() {
        peers.forEach(XMPPTCPConnection::disconnect);
        Xmpp.tearDown();
        backend.close();
    }

    @Test
    public void aTextGoesToTheOtherUserAndTheirAnswersShowInTheOpenChat() throws Exception {
        MainActivity main = Xmpp.signIn(backend, prosody, "201", "4711");
        XMPPTCPConnection bob = peer("202", "4712");
        BlockingQueue<Message> toBob = inbox(bob);

        send(bob, "201", "hi alice");
        MessageListActivity chat = openChatFromTheList(main, 0);
        List<MessageDetails> shown = shownMessages(chat);
        idleUntil(() -> shown.size() == 1);
        assertEquals("hi alice", shown.get(0).getMessage().getBody());

        ((EditText) chat.findViewById(R.id.sendText)).setText("hello bob");
        chat.findViewById(R.id.flSend).performClick();
        idleUntil(() -> !toBob.isEmpty());
        Message got = toBob.poll(5, TimeUnit.SECONDS);
        assertNotNull(got);
        assertEquals("hello bob", got.getBody());

        send(bob, "201", "how are you?");
        idleUntil(() -> shown.size() == 3);
        assertEquals("how are you?", shown.get(2).getMessage().getBody());
    }

    private XMPPTCPConnection peer(String user, String password) throws Exception {
        XMPPTCPConnection connection = Xmpp.peer(prosody, user, password);
        peers.add(connection);
        return connection;
    }

    private static BlockingQueue<Message> inbox(XMPPTCPConnection connection) {
        BlockingQueue<Message> inbox = new LinkedBlockingQueue<>();
        connection.addAsyncStanzaListener(stanza -> {
            if (((Message) stanza).getBody() != null) {
                inbox.add((Message) stanza);
            }
        }, StanzaTypeFilter.MESSAGE);
        return inbox;
    }

    private void send(XMPPTCPConnection from, String to, String text) throws Exception {
        Message message = new Message(JidCreate.entityBareFrom(to + "@" + prosody.domain), text);
        message.setType(Message.Type.chat);
        from.sendStanza(message);
    }

    /** The chat tab's list, the row at the position tapped: the chat it opens. */
    private static MessageListActivity openChatFromTheList(MainActivity main, int row) {
        main.tabLayout.getTabAt(0).select();
        idleUntil(() -> false == main.getSupportFragmentManager().executePendingTransactions());
        Fragment list = main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        RecyclerView rows = list.requireView().findViewById(R.id.chatsList);
        idleUntil(() -> rows.getAdapter().getItemCount() > row && rows.findViewHolderForAdapterPosition(row) != null);
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        Intent chat = SignIn.nextStarted(main, MessageListActivity.class);
        return Robolectric.buildActivity(MessageListActivity.class, chat).setup().get();
    }

    private static List<MessageDetails> shownMessages(MessageListActivity chat) {
        List<MessageDetails> shown = new ArrayList<>();
        chat.getMViewModel().getMessages().observeForever(list -> {
            shown.clear();
            shown.addAll(list);
        });
        return shown;
    }
}
