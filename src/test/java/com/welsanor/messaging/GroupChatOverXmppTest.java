/*
 * Drives the app's group chat screens under Robolectric against a local XMPP server, started once
 * for the class, and a RestBackend built fresh for each test. Each test signs user 201 in through
 * the app and opens peer connections for 202 and 203 through peer(), which records them so
 * tearDown can close them. Screens are reached by tapping views, capturing the next started Intent
 * with SignIn.nextStarted and building that activity with setup(). Results are checked on both
 * sides: stanzas that listeners put into blocking queues, and group names, roles and message
 * states read back from the backend. Waits go through idleUntil with a condition on views, queues
 * or backend state.
 */
package com.welsanor.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.SignIn.idleUntil;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.welsanor.contacts.refactor.main.ContactsFragmentTest;
import com.welsanor.frsipacute.activities.MainActivity;
import com.welsanor.messaging.activities.GroupStatusActivity;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.database.MessageStatusDB;
import com.welsanor.messaging.model.MessageInfoPrefs;
import com.welsanor.messaging.v2.broadcast.BroadcastListActivity;
import com.welsanor.messaging.v2.create.conversation.CreateConversationActivity;
import com.welsanor.messaging.v2.message.list.BroadcastMessageListAcitivity;
import com.welsanor.messaging.extensions.GroupPacketExtension;
import com.welsanor.messaging.v2.edit.group.name.EditGroupNameDialogActivity;
import com.welsanor.messaging.v2.group.info.GroupInfoActivity;
import com.welsanor.messaging.v2.message.list.MessageListActivity;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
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
import unnamed.MessageViewHolder;
import unnamed.TitleExtension;
import welsanor.com.root.R;

/** Group chat jobs from the launcher, signed in, over the live XMPP server; the other members are plain clients. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrsipAcuteApplication.class)
public class GroupChatOverXmppTest {
    /**
     * Element name of the group extension, paired with IM as its namespace; invitations() filters
     * on it and invitedTo() reads it.
     */
    private static final String GROUP = "group";
    private static final String IM = "http://www.welsanor.com/im";
    /**
     * Shared by every test in the class: startXmpp creates it before any test runs and stopXmpp
     * closes it after all of them.
     */
    private static Prosody prosody;
    private RestBackend backend;
    /**
     * Each connection opened through peer(), in the order opened, so peers.get(0) is the first
     * peer a test opened; tearDown disconnects them all.
     */
    private final List<XMPPTCPConnection> peers = new ArrayList<>();
    /** What reaches the group "Team" (chatWithTheTeam). */
    private final BlockingQueue<Message> teamReceived = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startXmpp() throws Exception {
        // Three accounts, each mapped to its password; the same pairs are passed to Xmpp.signIn
        // and peer() below.
        prosody = Prosody.start("127.0.0.1", Map.of("201", "4711", "202", "4712", "203", "4713"));
    }

    @AfterClass
    public static void stopXmpp() throws Exception {
        prosody.close();
    }

    @Before
    public void startBackend() throws Exception {
        // A new backend per test, so group, member and state data seeded by one test never reaches
        // the next; tearDown closes it.
        backend = new RestBackend();
    }

    /** Bob's group "Team", with Carol in it, opened from 201's chat list. */
    private MessageListActivity chatWithTheTeam() throws Exception {
        // Sign-in comes first so that 201 is online when the peer's invitation is sent, since
        // groupBy waits for 201 to enter the room.
        MainActivity main = Xmpp.signIn(backend, prosody, "201", "4711");
        XMPPTCPConnection bob = peer("202", "4712");
        XMPPTCPConnection carol = peer("203", "4713");
        MultiUserChat team = groupBy(bob, "team", "Team", "203");
        // The listener sits on the owner's room object, so it also collects what 201 sends into
        // the room; sendToTheTeam reads from this queue.
        team.addMessageListener(teamReceived::add);
        join(carol, "team");
        // The group is opened from the list only after groupBy has seen 201 in the room.
        return openChatFromTheList(main, "Team");
    }

    /** 201 types "meeting at three" and sends it; returns the message as the group received it. */
    private Message sendToTheTeam(MessageListActivity chat) throws Exception {
        ((EditText) chat.findViewById(R.id.sendText)).setText("meeting at three");
        // The wait keeps the main looper turning until the group's echo of the message has reached
        // teamReceived, so the poll below finds it at once; if the queue were still empty, poll
        // would give null after 5 seconds.
        chat.findViewById(R.id.flSend).performClick();
        idleUntil(() -> !teamReceived.isEmpty());
        return teamReceived.poll(5, TimeUnit.SECONDS);
    }

    /** The status screen of the chat's newest message, opened from its long-press menu. */
    private static ActivityController<GroupStatusActivity> statusOfTheLastMessage(MessageListActivity chat) {
        RecyclerView rows = chat.findViewById(R.id.listMessages);
        // The row at adapter position 0 is taken as the message; in the tests that use this, the
        // message sent just before is the only one in the chat.
        idleUntil(() -> rows.findViewHolderForAdapterPosition(0) != null);
        ((MessageViewHolder) rows.findViewHolderForAdapterPosition(0)).mParentMessageLayout.performLongClick();
        choose(chat.getString(R.string.message_option_info));
        // The controller is returned, not just the activity, so a caller can drive the screen's
        // lifecycle afterwards, as the background test does with pause, stop and restart.
        return Robolectric.buildActivity(GroupStatusActivity.class, SignIn.nextStarted(chat, GroupStatusActivity.class)).setup();
    }

    @After
    public void tearDown() {
        // Peers are disconnected first, then the app's XMPP state is torn down, and the backend is
        // closed last.
        peers.forEach(XMPPTCPConnection::disconnect);
        Xmpp.tearDown();
        backend.close();
    }

    @Test
    public void theStatusScreenShowsWhoReceivedAndReadAGroupMessage() throws Exception {
        MessageListActivity chat = chatWithTheTeam();
        Message sent = sendToTheTeam(chat);
        assertEquals("meeting at three", sent.getBody());
        // States are recorded on the backend after the send: 202 has read the message and 203 has
        // only received it.
        backend.messaging.read(sent.getStanzaId(), "202");
        backend.messaging.delivered(sent.getStanzaId(), "203");

        GroupStatusActivity status = statusOfTheLastMessage(chat).get();
        RecyclerView statuses = find(status.getWindow().getDecorView(), RecyclerView.class);
        // Five rows are expected for one reader and one receiver; the wait also requires position
        // 4 to be bound, since text() reads the view holder and would fail on an unbound row.
        idleUntil(() -> statuses.getAdapter().getItemCount() == 5 && statuses.findViewHolderForAdapterPosition(4) != null);

        assertEquals(status.getString(R.string.group_chat_status_delivered_time), text(statuses, 0));
        assertEquals(status.getString(R.string.group_chat_status_read_time), text(statuses, 3));
        // The row at position 4 starts with the reader's id; split(":")[0] takes the text before
        // the first colon, so "202: ..." gives "202".
        assertEquals("202", text(statuses, 4).split(":")[0]);
    }

    @Test
    public void theStatusScreenShowsAReadThatCameWhileItWasInTheBackground() throws Exception {
        MessageListActivity chat = chatWithTheTeam();
        Message sent = sendToTheTeam(chat);
        backend.messaging.read(sent.getStanzaId(), "202");
        ActivityController<GroupStatusActivity> status = statusOfTheLastMessage(chat);
        RecyclerView statuses = find(status.get().getWindow().getDecorView(), RecyclerView.class);
        // With one read recorded, the screen shows four rows before it goes to the background.
        idleUntil(() -> statuses.getAdapter().getItemCount() == 4);

        status.pause().stop();
        // The second read is recorded while the screen is stopped, so the count only changes if
        // the screen refreshes when it comes back.
        backend.messaging.read(sent.getStanzaId(), "203");
        status.restart().start().resume();
        idleUntil(() -> statuses.getAdapter().getItemCount() == 6);

        // The explicit assert makes the test fail even if the wait above ended without the count
        // reaching six.
        assertEquals(6, statuses.getAdapter().getItemCount());
    }

    @Test
    public void theStatesOfAGroupMessageNotReadByEveryMemberAreFetchedOnConnecting() throws Exception {
        // Alice's message to the team from her last session: Bob read it, Carol's client only received it.
        backend.messaging.group("team", "Team", Map.of("202", "OWNER", "201", "MEMBER", "203", "MEMBER"));
        // All of this state exists on the backend before 201 signs in, so the app can only learn
        // it by fetching it while connecting.
        backend.messaging.sent("earlier", "201", "team");
        backend.messaging.read("earlier", "202");
        backend.messaging.delivered("earlier", "203");

        Xmpp.signIn(backend, prosody, "201", "4711");
        MessageStatusDB states = MessageStatusDB.Companion.getInstance(RuntimeEnvironment.getApplication());
        // With a null user, the query gives every recorded state of "earlier": one for 202 and one
        // for 203.
        idleUntil(() -> states.queryStatuses(MessageStatusDB.TableClass.GROUP_CHAT, "earlier", null, true, -1, null).size() == 2);
        assertEquals(2, states.queryStatuses(MessageStatusDB.TableClass.GROUP_CHAT, "earlier", null, true, -1, null).size());
        // Narrowed to one user, each query gives a single state: READ for 202 and DELIVERED for
        // 203.
        assertEquals(MessageStatusDB.MsgStatusEvent.READ, states.queryStatuses(MessageStatusDB.TableClass.GROUP_CHAT,
                "earlier", "202", true, -1, null).get(0).getEvent());
        assertEquals(MessageStatusDB.MsgStatusEvent.DELIVERED, states.queryStatuses(MessageStatusDB.TableClass.GROUP_CHAT,
                "earlier", "203", true, -1, null).get(0).getEvent());
    }

    @Test
    public void anAdminRenamesTheGroupAndMakesAMemberAdmin() throws Exception {
        MainActivity main = Xmpp.signIn(backend, prosody, "201", "4711");
        // The invitation listener is registered before the group is made, so no invitation can be
        // missed.
        BlockingQueue<Message> toBob = invitations(peer("202", "4712"));
        MessageListActivity chat = newGroup(main, "Team");
        String id = roomOf(invitedTo(toBob));
        // peers.get(0) is 202's connection, the only peer opened in this test.
        MultiUserChat team = join(peers.get(0), id);
        // The renames that reach the room (what the room held before Bob came in is passed over).
        BlockingQueue<Message> toTeam = new LinkedBlockingQueue<>();
        // Only messages with the title extension are queued, so chat traffic and earlier room
        // history never reach toTeam.
        team.addMessageListener(message -> {
            if (message.hasExtension("title", IM)) {
                toTeam.add(message);
            }
        });
        GroupInfoActivity info = openGroupInfo(chat);

        info.findViewById(R.id.edit_group_name).performClick();
        EditGroupNameDialogActivity rename = Robolectric.buildActivity(EditGroupNameDialogActivity.class,
                SignIn.nextStarted(info, EditGroupNameDialogActivity.class)).setup().get();
        ((EditText) rename.findViewById(R.id.et_group_name)).setText("Team B");
        rename.findViewById(R.id.dialog_btn_sure).performClick();
        // The wait needs both effects of the rename: the backend's new name and the title message
        // in the room.
        idleUntil(() -> "Team B".equals(backend.messaging.name(id)) && !toTeam.isEmpty());
        assertEquals("Team B", backend.messaging.name(id));
        // The title read here is the name entered in the dialog.
        TitleExtension title = toTeam.poll(5, TimeUnit.SECONDS).getExtension("title", "http://www.welsanor.com/im");
        assertEquals("Team B", title.getTitle());

        // 203 becomes an admin only on the backend; the assert reads its role from the members
        // map.
        tapMember(info, "203", "Make admin");
        idleUntil(() -> "ADMIN".equals(backend.messaging.members(id).get("203")));
        assertEquals("ADMIN", backend.messaging.members(id).get("203"));
    }

    @Test
    public void anAdminRemovesAMemberMutesTheGroupAndLeavesIt() throws Exception {
        MainActivity main = Xmpp.signIn(backend, prosody, "201", "4711");
        BlockingQueue<Message> toBob = invitations(peer("202", "4712"));
        XMPPTCPConnection carol = peer("203", "4713");
        BlockingQueue<Message> toCarol = new LinkedBlockingQueue<>();
        // Only messages carrying the kicked extension are queued for 203; the filter checks the
        // type first, so the cast to Message always holds.
        carol.addAsyncStanzaListener(stanza -> toCarol.add((Message) stanza),
                stanza -> stanza instanceof Message && stanza.hasExtension("kicked", IM));
        MessageListActivity chat = newGroup(main, "Team");
        String id = roomOf(invitedTo(toBob));
        // peers.get(0) is 202's connection, opened before 203's.
        MultiUserChat team = join(peers.get(0), id);
        GroupInfoActivity info = openGroupInfo(chat);

        tapMember(info, "203", "Remove from group");
        // Removal is awaited on both sides: 203 gone from the backend's members and the kicked
        // message delivered to 203.
        idleUntil(() -> !backend.messaging.members(id).containsKey("203") && !toCarol.isEmpty());
        assertFalse(backend.messaging.members(id).containsKey("203"));
        assertNotNull(toCarol.poll(5, TimeUnit.SECONDS).getExtension("kicked", "http://www.welsanor.com/im"));

        info.findViewById(R.id.rlNotification).performClick();
        // Tapping the notification row once mutes the group, so the app's stored setting for this
        // id reads as disabled.
        assertFalse(Messaging.isGroupNotificationEnabled(info, id, ""));

        info.findViewById(R.id.leaveGroup).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait checks both the backend's members and the room as 202 sees it, so 201 has to
        // have left the room too.
        idleUntil(() -> !backend.messaging.members(id).containsKey("201") && occupant(team, "201") == null);
        assertFalse(backend.messaging.members(id).containsKey("201"));
        assertNull(occupant(team, "201"));
    }

    @Test
    public void aBroadcastGoesToEachPickedGroup() throws Exception {
        MainActivity main = Xmpp.signIn(backend, prosody, "201", "4711");
        XMPPTCPConnection bob = peer("202", "4712");
        BlockingQueue<Message> toTeam = new LinkedBlockingQueue<>();
        // "Team" also holds 203, while "Sales" holds only its owner and 201; each listener
        // collects what reaches that room.
        groupBy(bob, "team", "Team", "203").addMessageListener(toTeam::add);
        BlockingQueue<Message> toSales = new LinkedBlockingQueue<>();
        groupBy(bob, "sales", "Sales").addMessageListener(toSales::add);
        // The command makes the app reload its broadcast list, and the wait holds until both
        // groups are in it.
        backend.events.command("201", "updateBroadcastList", "");
        idleUntil(() -> MessageInfoPrefs.getBroadcastList(main).size() == 2);

        main.tabLayout.getTabAt(0).select();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(R.id.new_chat);
        ListView options = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 2 of the new chat dialog leads to the broadcast screen, while openNewGroupScreen
        // picks item 1 for the new group screen.
        options.performItemClick(options.getChildAt(2), 2, 2);
        BroadcastListActivity lists = Robolectric.buildActivity(BroadcastListActivity.class,
                SignIn.nextStarted(main, BroadcastListActivity.class)).setup().get();
        ListView groups = lists.findViewById(R.id.chatsList);
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        // Rows 0 and 1 are both groups in the list, so the broadcast goes to both of them.
        groups.performItemClick(groups.getChildAt(1), 1, 1);
        shadowOf(lists).clickMenuItem(R.id.action_broadcast);
        BroadcastMessageListAcitivity broadcast = Robolectric.buildActivity(BroadcastMessageListAcitivity.class,
                SignIn.nextStarted(lists, BroadcastMessageListAcitivity.class)).setup().get();
        ((EditText) broadcast.findViewById(R.id.sendText)).setText("all hands at four");
        broadcast.findViewById(R.id.flSend).performClick();

        // The single send has to reach both rooms; each queue receives its own copy of the body.
        idleUntil(() -> !toTeam.isEmpty() && !toSales.isEmpty());
        assertEquals("all hands at four", toTeam.poll(5, TimeUnit.SECONDS).getBody());
        assertEquals("all hands at four", toSales.poll(5, TimeUnit.SECONDS).getBody());
    }

    @Test
    public void aGroupMadeOnTheNewGroupScreenIsCreatedOnTheServerReachesItsMembersAndIsListed() throws Exception {
        MainActivity main = Xmpp.signIn(backend, prosody, "201", "4711");
        BlockingQueue<Message> toBob = invitations(peer("202", "4712"));
        BlockingQueue<Message> toCarol = invitations(peer("203", "4713"));
        newGroup(main, "Launch crew");

        idleUntil(() -> !toBob.isEmpty() && !toCarol.isEmpty());
        String roomJid = invitedTo(toBob);
        // Both members got the invitation to one room, so the two JIDs are equal.
        assertEquals(roomJid, invitedTo(toCarol));
        String room = roomOf(roomJid);
        assertEquals("Launch crew", backend.messaging.name(room));
        // The app's user, as creator, is the OWNER, and both picked contacts are MEMBERs.
        assertEquals(Map.of("201", "OWNER", "202", "MEMBER", "203", "MEMBER"), backend.messaging.members(room));
        // The app's own join may still be on its way when Bob enters: its presence reaches him then.
        MultiUserChat bobsRoom = join(peers.get(0), room);
        // The wait covers the case where 201's presence reaches 202 only after 202 has joined.
        idleUntil(() -> occupant(bobsRoom, "201") != null);
        assertNotNull(occupant(bobsRoom, "201"));
        // Opening the group from the chat list is the check that it is listed there.
        openChatFromTheList(main, "Launch crew");
    }

    @Test
    public void aDigitSearchOfThePhoneContactsListsOnlyTheContactsThatHoldTheDigit() throws Exception {
        MainActivity main = Xmpp.signIn(backend, prosody, "201", "4711");
        // The device's address book, which the user let the app read.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        CreateConversationActivity create = openNewGroupScreen(main);
        TabLayout tabs = create.findViewById(R.id.tlContacts);
        // The tab is found by its shown text, not its index, so the order of the tabs does not
        // matter.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (create.getString(R.string.phone_contacts).contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) create.findViewById(R.id.searchText)).setText("1");
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView contacts = create.findViewById(R.id.lvSearch);
        // A search for "1" keeps the contact numbered 555 0100 and drops 555 0200; neither name
        // holds the digit.
        idleUntil(() -> rowTitled(contacts, "Grace Green") != null);
        // Heidi's number holds no 1.
        assertNull(rowTitled(contacts, "Heidi Hill"));
    }

    /** The chat tab's new group screen, from its menu, with the device's address book readable as the user allowed. */
    private static CreateConversationActivity openNewGroupScreen(MainActivity main) {
        // The permission is granted before the screen opens, so it can read the address book at
        // once.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Tab 0 is selected first and the looper idled, so that clicking new_chat reaches the chat
        // tab's menu.
        main.tabLayout.getTabAt(0).select();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(R.id.new_chat);
        ListView options = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(options.getChildAt(1), 1, 1);
        return Robolectric.buildActivity(CreateConversationActivity.class,
                SignIn.nextStarted(main, CreateConversationActivity.class)).setup().get();
    }

    /**
     * The chat tab's new group screen: Bob and Carol picked and the group of that name saved, as the user
     * makes a group (its owner); the group's chat that the screen opens.
     */
    private static MessageListActivity newGroup(MainActivity main, String name) {
        // The phonebook, as the contacts tab loads it.
        RecyclerView phonebook = ContactsFragmentTest.Companion.openContacts(main);
        // Six names is the count of contacts in the loaded phonebook.
        idleUntil(() -> ContactsFragmentTest.Companion.names(phonebook).size() == 6);
        // The device's address book, empty, which the user let the app read.
        Robolectric.setupContentProvider(EmptyAddressBook.class, ContactsContract.AUTHORITY);
        CreateConversationActivity create = openNewGroupScreen(main);

        RecyclerView contacts = create.findViewById(R.id.lvSearch);
        for (String member : new String[]{"Bob Brown", "Carol Clark"}) {
            // Each is found by name, as the list grows shorter once members are picked.
            ((EditText) create.findViewById(R.id.searchText)).setText(member.split(" ")[0]);
            shadowOf(Looper.getMainLooper()).idle();
            // The one-element array holds the found row, since the lambda passed to idleUntil
            // cannot assign a local variable.
            View[] row = new View[1];
            idleUntil(() -> (row[0] = rowTitled(contacts, member)) != null);
            row[0].findViewById(R.id.contactRow).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        ((EditText) create.findViewById(R.id.groupName)).setText(name);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(create).clickMenuItem(R.id.action_save);
        // Saving finishes the screen; the chat it starts is only captured after that.
        idleUntil(create::isFinishing);
        return Robolectric.buildActivity(MessageListActivity.class, SignIn.nextStarted(create, MessageListActivity.class)).setup().get();
    }

    /** The room's id in its JID. */
    private static String roomOf(String roomJid) {
        return roomJid.substring(0, roomJid.indexOf('@'));
    }

    /** The group messages that reach this user directly. */
    private static BlockingQueue<Message> invitations(XMPPTCPConnection user) {
        BlockingQueue<Message> received = new LinkedBlockingQueue<>();
        // The listener runs off the main thread, so the queue must be a thread-safe BlockingQueue;
        // the filter checks the type, so the cast always holds.
        user.addAsyncStanzaListener(stanza -> received.add((Message) stanza),
                stanza -> stanza instanceof Message && stanza.hasExtension(GROUP, IM));
        return received;
    }

    /** The room that the next group message to this user invites to. */
    private static String invitedTo(BlockingQueue<Message> invitations) throws InterruptedException {
        // Waits up to 5 seconds; if no invitation comes, poll gives null and the call throws
        // NullPointerException.
        GroupPacketExtension invite = invitations.poll(5, TimeUnit.SECONDS).getExtension(GROUP, IM);
        assertEquals(GroupPacketExtension.GroupAction.INVITE, invite.getAction());
        // The first key of the extension's members map is taken as the room's JID.
        return invite.members.keySet().iterator().next();
    }

    /** An address book with no contacts. */
    public static class EmptyAddressBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has the requested columns, or just _ID when none are asked for, and no
            // rows, so any query reads as zero contacts.
            return new MatrixCursor(projection == null ? new String[]{ContactsContract.Contacts._ID} : projection);
        }

        @Override
        public String getType(Uri uri) {
            // Reads are all this address book serves: the type is unknown and each write changes
            // nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * An address book with Grace Green (mobile 555 0100) and Heidi Hill (home 555 0200), kept as the
     * device's contacts provider keeps it: one row a name or number in view_data, which the data, phone
     * and contact URIs read.
     */
    public static class AddressBook extends EmptyAddressBook {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, which exists only as long as this provider.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE view_data (_id INTEGER PRIMARY KEY, contact_id INTEGER, raw_contact_id INTEGER,"
                    + " mimetype TEXT, display_name TEXT, display_name_alt TEXT, display_name_source INTEGER,"
                    + " phonetic_name TEXT, sort_key TEXT, phonebook_bucket INTEGER, lookup TEXT, data1 TEXT,"
                    + " data2 TEXT, data3 TEXT, data5 TEXT, data7 TEXT, data8 TEXT, data9 TEXT)");
            // Each contact gets an id used as both contact_id and raw_contact_id: 1 for the first,
            // 2 for the second.
            add(1, "Grace", "Green", "555 0100", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            add(2, "Heidi", "Hill", "555 0200", ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
            // The contacts view has one row for each contact, since it keeps only name rows, and
            // renames the columns as the contacts URI reads them.
            db.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, raw_contact_id AS name_raw_contact_id,"
                    + " display_name, lookup FROM view_data WHERE mimetype = '"
                    + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'");
            // The phones view keeps only the number rows, with all of view_data's columns.
            db.execSQL("CREATE VIEW phones AS SELECT * FROM view_data WHERE mimetype = '"
                    + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'");
            return true;
        }

        /**
         * Adds two rows for a contact that share its id, display name and lookup key: a name row
         * and a phone row.
         */
        private void add(int id, String first, String last, String number, int type) {
            String name = first + " " + last;
            String row = "INSERT INTO view_data (contact_id, raw_contact_id, mimetype, display_name, display_name_alt,"
                    + " display_name_source, sort_key, phonebook_bucket, lookup, data1, data2, data3) VALUES (?, ?, ?, ?, ?,"
                    + " 40, ?, 0, ?, ?, ?, ?)";
            db.execSQL(row, new Object[]{id, id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                    name, last + ", " + first, name, "lookup" + id, name, first, last});
            db.execSQL(row, new Object[]{id, id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    name, last + ", " + first, name, "lookup" + id, number, String.valueOf(type), null});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A path of more than one segment goes to phones, e.g. data/phones; a single
            // "contacts" segment goes to the contacts view; any other single segment, such as
            // data, reads view_data.
            String table = uri.getPathSegments().size() > 1 ? "phones"
                    : uri.getPathSegments().get(0).equals("contacts") ? "contacts" : "view_data";
            return db.query(table, projection, selection, args, null, null, order);
        }
    }

    /**
     * A group that a peer made with the app's user in it: the room on the XMPP server, the group on the
     * backend (the app's user an admin), and the invitation that the app answers by joining.
     */
    private MultiUserChat groupBy(XMPPTCPConnection owner, String id, String name, String... others) throws Exception {
        // The room lives on the peer's connection, so the returned object sees occupants and
        // messages as the owner does.
        MultiUserChat room = MultiUserChatManager.getInstanceFor(owner).getMultiUserChat(JidCreate.entityBareFrom(roomJid(id)));
        // The owner's nickname is its full JID, the form occupant() matches on.
        room.create(Resourcepart.from(owner.getUser().toString())).makeInstant();
        // Insertion order is kept: owner, then 201 as ADMIN, then the others, e.g. ("team",
        // "Team", "203") gives 202 OWNER, 201 ADMIN, 203 MEMBER.
        Map<String, String> members = new LinkedHashMap<>();
        members.put(owner.getUser().getLocalpart().toString(), "OWNER");
        members.put("201", "ADMIN");
        for (String other : others) {
            members.put(other, "MEMBER");
        }
        backend.messaging.group(id, name, members);
        Message invite = new Message(JidCreate.from("201@" + prosody.domain), Message.Type.normal);
        // The invitation carries the room's JID and the message's own stanza id.
        invite.addExtension(new GroupPacketExtension(GroupPacketExtension.GroupAction.INVITE, roomJid(id), invite.getStanzaId(), ""));
        owner.sendStanza(invite);
        // Returns only once 201 is in the room, so later steps can count on the app having joined.
        idleUntil(() -> occupant(room, "201") != null);
        return room;
    }

    private MultiUserChat join(XMPPTCPConnection member, String id) throws Exception {
        MultiUserChat room = MultiUserChatManager.getInstanceFor(member).getMultiUserChat(JidCreate.entityBareFrom(roomJid(id)));
        // The nickname is the member's full JID, as in groupBy, so occupant() can find every
        // member of these rooms.
        room.join(Resourcepart.from(member.getUser().toString()));
        return room;
    }

    private String roomJid(String id) {
        // Builds a room JID, e.g. "team" gives "team@conference." plus the server's domain.
        return id + "@conference." + prosody.domain;
    }

    private XMPPTCPConnection peer(String user, String password) throws Exception {
        XMPPTCPConnection connection = Xmpp.peer(prosody, user, password);
        // Recorded so tearDown disconnects it even if the test fails.
        peers.add(connection);
        return connection;
    }

    /** The chat tab's list, the row with this title tapped: the chat it opens. */
    private static MessageListActivity openChatFromTheList(MainActivity main, String title) {
        main.tabLayout.getTabAt(0).select();
        // The wait holds until executePendingTransactions reports nothing left to run, so the
        // tab's fragment is in the container.
        idleUntil(() -> false == main.getSupportFragmentManager().executePendingTransactions());
        Fragment list = main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        RecyclerView rows = list.requireView().findViewById(R.id.chatsList);
        View[] row = new View[1];
        // Rows can bind after the list appears, so the search is repeated until a row with the
        // title is showing.
        idleUntil(() -> (row[0] = rowTitled(rows, title)) != null);
        row[0].performClick();
        Intent chat = SignIn.nextStarted(main, MessageListActivity.class);
        return Robolectric.buildActivity(MessageListActivity.class, chat).setup().get();
    }

    private static View rowTitled(RecyclerView rows, String title) {
        // Only attached children are searched, so a row scrolled out of view is not found and null
        // is returned.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (hasText(rows.getChildAt(i), title)) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean hasText(View view, String text) {
        // The match is exact on the whole text; the search goes depth-first through the view and
        // every view below it.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The chat's menu, Info: the group's info screen. */
    private static GroupInfoActivity openGroupInfo(MessageListActivity chat) {
        // The wait holds until the conversation details are loaded before the info item is
        // clicked.
        idleUntil(() -> chat.getMViewModel().getCurrentConversationDetails() != null);
        shadowOf(chat).clickMenuItem(R.id.info);
        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class,
                SignIn.nextStarted(chat, GroupInfoActivity.class)).setup().get();
        // Returns only once the members list shows at least one row, so tapMember has rows to
        // search.
        idleUntil(() -> ((RecyclerView) info.findViewById(R.id.groupOccupants)).getChildCount() > 0);
        return info;
    }

    /** Taps the member's row in the group info's list and the option with this title in its menu. */
    private static void tapMember(GroupInfoActivity info, String member, String option) {
        RecyclerView occupants = info.findViewById(R.id.groupOccupants);
        View[] row = new View[1];
        // Member rows are found by the member's id shown as text, e.g. "203".
        idleUntil(() -> (row[0] = rowTitled(occupants, member)) != null);
        row[0].performClick();
        ListView options = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The option is matched on the exact text of each item in the latest dialog's list.
        for (int i = 0; i < options.getCount(); i++) {
            if (option.contentEquals((CharSequence) options.getItemAtPosition(i))) {
                options.performItemClick(options.getChildAt(i), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no item in the menu matches.
        throw new AssertionError("no " + option + " in the menu");
    }

    /** The room's occupant whose nickname is this user's JID, or null. */
    private static String occupant(MultiUserChat room, String user) {
        // A nickname matches when it starts with the id and '@', e.g. "201@domain/r" matches "201"
        // but "2010@domain/r" does not; null if none match.
        return room.getOccupants().stream().map(jid -> jid.getResourceOrEmpty().toString())
                .filter(nick -> nick.startsWith(user + "@")).findFirst().orElse(null);
    }

    private static String text(RecyclerView list, int position) {
        // The row's item view must itself be a TextView, or the cast throws.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView).getText().toString();
    }

    /** Taps the item with this title in the pop-up menu that is showing. */
    private static void choose(String title) {
        // The looper is idled first so the pop-up menu from the long press is showing.
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.contentEquals(((MenuItem) items.getAdapter().getItem(i)).getTitle())) {
                // A fresh view for the item is passed to the click, since the item may not be laid
                // out.
                items.performItemClick(items.getAdapter().getView(i, null, items), i, items.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + title + " in the menu");
    }

    private static <T extends View> T find(View view, Class<T> kind) {
        // Depth-first, the view itself checked before its children; the first match is returned,
        // or null if none.
        if (kind.isInstance(view)) {
            return kind.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), kind);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
