/*
 * Runs chat scenarios end to end. 201 signs in against a REST backend and a local XMPP server
 * started once for the class. 202 and 203, and in one case 201 from a second device, connect as
 * plain XMPP clients. Peers' messages create conversations and notifications; the tests then drive
 * screens, notification replies and share targets, and check what peers receive, what the backend
 * stored, or what the screens and repository show. Peers are collected in a list and disconnected
 * after each test, before the app's XMPP state and the backend are torn down.
 */
package com.welsanor.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.SignIn.idleUntil;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.frsipacute.activities.MainActivity;
import com.welsanor.frsipacute.share.to.ShareToActivity;
import com.welsanor.frsiplibrary.presence.State;
import com.welsanor.messaging.util.XmppConnectionUtils;
import com.welsanor.messaging.v2.attachment.AttachmentActivity;
import com.welsanor.messaging.v2.broadcast.receiver.NotificationResponseReceiverService;
import com.welsanor.messaging.v2.data.MessageDetails;
import com.welsanor.messaging.v2.data.source.MessageRepository;
import com.welsanor.messaging.v2.message.list.MessageListActivity;
import com.welsanor.messaging.v2.one.to.one.info.OneToOneInfoActivity;
import com.welsanor.messaging.v2.search.SearchActivity;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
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
import unnamed.ArchiveExtension;
import unnamed.AttachmentExtension;
import unnamed.FileUtils;
import unnamed.MessageViewHolder;
import unnamed.ReplyToExtension;
import unnamed.UnarchiveExtension;
import welsanor.com.root.R;

/** Chat jobs from the launcher, signed in, over the live XMPP server with the other users as plain clients. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrsipAcuteApplication.class)
public class ChatOverXmppTest {
    /**
     * Shared across all tests; the backend, by contrast, is made afresh before each test.
     */
    private static Prosody prosody;
    private RestBackend backend;
    /**
     * Every connection opened through peer, so tearDown can disconnect each one.
     */
    private final List<XMPPTCPConnection> peers = new ArrayList<>();

    @BeforeClass
    public static void startXmpp() throws Exception {
        // Users 201, 202 and 203 with their passwords; the app signs in as 201.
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
        // The listener is added before anything is sent, so no message to Bob is missed.
        BlockingQueue<Message> toBob = inbox(bob);

        // Bob writes first so that a conversation row exists to open.
        send(bob, "201", "hi alice");
        MessageListActivity chat = openChatFromTheList(main, 0);
        // A live list that the view model's observer keeps replacing.
        List<MessageDetails> shown = shownMessages(chat);
        idleUntil(() -> shown.size() == 1);
        assertEquals("hi alice", shown.get(0).getMessage().getBody());

        ((EditText) chat.findViewById(R.id.sendText)).setText("hello bob");
        chat.findViewById(R.id.flSend).performClick();
        idleUntil(() -> !toBob.isEmpty());
        // After idleUntil the message should already be queued; a null poll fails the next check.
        Message got = toBob.poll(5, TimeUnit.SECONDS);
        assertNotNull(got);
        assertEquals("hello bob", got.getBody());

        send(bob, "201", "how are you?");
        // The list holds Bob's text, the user's answer and Bob's new text, so the newest is at
        // index 2.
        idleUntil(() -> shown.size() == 3);
        assertEquals("how are you?", shown.get(2).getMessage().getBody());
    }

    @Test
    public void theChatSearchStillFindsAMessageAfterTheScreenTurns() throws Exception {
        MainActivity main = Xmpp.signIn(backend, prosody, "201", "4711");
        send(peer("202", "4712"), "201", "lunch at noon?");
        main.tabLayout.getTabAt(0).select();
        RecyclerView chats = main.findViewById(R.id.chatsList);
        // A child view, not just an adapter item, must exist, so the conversation is actually
        // shown.
        idleUntil(() -> chats.getChildCount() > 0);

        shadowOf(main).clickMenuItem(R.id.search);
        ActivityController<SearchActivity> controller =
                Robolectric.buildActivity(SearchActivity.class, SignIn.nextStarted(main, SearchActivity.class)).setup();
        // recreate puts the activity through a configuration change such as a screen rotation; the
        // search must still work on the new instance.
        controller.recreate();
        // The recreated instance; the one built by setup is no longer the one shown.
        SearchActivity search = controller.get();
        ((EditText) search.findViewById(R.id.edtSearch)).setText("lunch");
        RecyclerView rows = search.findViewById(R.id.rv_search_list);
        // Rows without the body view are skipped by bodyShown.
        idleUntil(() -> bodyShown(rows, "lunch at noon?"));
        assertTrue(bodyShown(rows, "lunch at noon?"));
    }

    private static boolean bodyShown(RecyclerView rows, String body) {
        // Only rows currently attached as children are checked, not every adapter item.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.tvConversationBody);
            if (text != null && body.contentEquals(text.getText())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aReplyCarriesTheIdOfTheMessageItAnswers() throws Exception {
        MainActivity main = Xmpp.signIn(backend, prosody, "201", "4711");
        XMPPTCPConnection bob = peer("202", "4712");
        BlockingQueue<Message> toBob = inbox(bob);
        // The stanza id of Bob's question, which the reply must carry.
        String question = send(bob, "201", "lunch at noon?");
        MessageListActivity chat = openChatFromTheList(main, 0);
        RecyclerView rows = chat.findViewById(R.id.listMessages);
        // Position 0 holds Bob's question, the only message so far.
        idleUntil(() -> rows.findViewHolderForAdapterPosition(0) != null);

        ((MessageViewHolder) rows.findViewHolderForAdapterPosition(0)).mParentMessageLayout.performLongClick();
        // The long press opens a pop-up menu; choose taps its item by the reply title.
        choose(chat.getString(R.string.reply));
        ((EditText) chat.findViewById(R.id.sendText)).setText("yes, see you");
        chat.findViewById(R.id.flSend).performClick();

        idleUntil(() -> !toBob.isEmpty());
        Message answer = toBob.poll(5, TimeUnit.SECONDS);
        assertEquals("yes, see you", answer.getBody());
        // The reply-to extension in the app's own namespace carries the id of the answered
        // message.
        ReplyToExtension replyTo = answer.getExtension("reply-to", "http://www.welsanor.com/im");
        assertEquals(question, replyTo.getReplyToId());
    }

    @Test
    public void aPickedFileIsUploadedAndItsMessageReachesTheOtherUser() throws Exception {
        MainActivity main = Xmpp.signIn(backend, prosody, "201", "4711");
        XMPPTCPConnection bob = peer("202", "4712");
        BlockingQueue<Message> toBob = inbox(bob);
        send(bob, "201", "send me the agenda");
        MessageListActivity chat = openChatFromTheList(main, 0);
        // Uses attach option 0 and answers the picker with a file: URI.
        pickFile(chat, "agenda.txt", "1. chat over XMPP");

        idleUntil(() -> !toBob.isEmpty());
        Message got = toBob.poll(5, TimeUnit.SECONDS);
        AttachmentExtension file = got.getExtension("attachment", "http://www.welsanor.com/im");
        // The backend keeps each upload under its file id as name then content; the id comes from
        // the attachment extension.
        assertEquals("agenda.txt", backend.messaging.attachments.get(file.fileId)[0]);
        assertEquals("1. chat over XMPP", backend.messaging.attachments.get(file.fileId)[1]);
    }

    @Test
    public void aReplyTypedOnTheNotificationGoesToTheSender() throws Exception {
        // All the setup is in replyToBobOnTheNotification; this only checks that Bob got the typed
        // text.
        assertEquals("yes, at three", replyToBobOnTheNotification().poll(5, TimeUnit.SECONDS).getBody());
    }

    @Test
    public void aNotificationReplyThatCouldNotBeSentShowsAFailureNotification() throws Exception {
        Xmpp.signIn(backend, prosody, "201", "4711");
        send(peer("202", "4712"), "201", "are you free at three?");
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Bob's message posts a notification with a reply action.
        idleUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty());

        // The reply's stanza id, used to find it among the pending messages.
        String reply = replyOn(shadowOf(notifications).getAllNotifications().get(0), "yes, at three");
        // The connection drops before the reply goes out, and stays down past the reply's 10 s.
        XmppConnectionUtils.getInstance(RuntimeEnvironment.getApplication()).disconnect();
        // The reply reaches the service only after the disconnect, so it cannot go out at once.
        Xmpp.runStartedServices(NotificationResponseReceiverService.class);
        // Waits until the service has queued the reply as pending.
        idleUntil(() -> XmppConnectionUtils.getInstance(RuntimeEnvironment.getApplication()).getPendingMessages().getUserInput(reply) != null);
        // Moves the looper clock 10 s ahead so the reply's time-out falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        idleUntil(() -> !failuresShown(notifications).isEmpty());
        // Exactly one failure notification, titled with the reply's text in quotes.
        assertEquals(List.of("Failed sending \"yes, at three\""), failuresShown(notifications));
    }

    @Test
    public void aDeliveredNotificationReplyIsNotReportedFailedWhileAnotherReplyWaits() throws Exception {
        // The first reply is delivered to Bob while the connection is up.
        replyToBobOnTheNotification();
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

        // A message from 203 opens a second conversation and posts its own notification.
        send(peer("203", "4713"), "201", "and at four?");
        idleUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        String waiting = replyOn(shadowOf(notifications).getAllNotifications().get(0), "no, at five");
        XmppConnectionUtils.getInstance(RuntimeEnvironment.getApplication()).disconnect();
        Xmpp.runStartedServices(NotificationResponseReceiverService.class);
        idleUntil(() -> XmppConnectionUtils.getInstance(RuntimeEnvironment.getApplication()).getPendingMessages().getUserInput(waiting) != null);
        // Each read of getNextStoppedService consumes an entry, so this loop empties the recorded
        // stops.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) {
            // Services stopped before the time-outs are not counted below.
        }
        // Lets the time-outs of the replies' services fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        // Each reply's service stops at its time-out, once what the time-out reports is posted.
        List<Intent> stopped = new ArrayList<>();
        // Stops of other services are read and dropped; two stops of the reply service are
        // awaited, one per reply.
        idleUntil(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
            if (next != null && NotificationResponseReceiverService.class.getName().equals(next.getComponent().getClassName())) {
                stopped.add(next);
            }
            return stopped.size() == 2;
        });
        // Runs anything posted along with the last stop, so every notification is in place.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the waiting reply is reported; the delivered "yes, at three" must not be.
        assertEquals(List.of("Failed sending \"no, at five\""), failuresShown(notifications));
    }

    @Test
    public void aNotificationReplySentOnTheOpenConnectionLeavesItOpenWhenTheAppGoesToTheBackground() throws Exception {
        replyToBobOnTheNotification();

        // The user goes on to another app: the device puts this app's process in the background.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), null);
        // Cached importance marks the process as not in the foreground.
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setProcesses(List.of(background));
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) {
            // Only the reply service's own stop is awaited below.
        }
        // Advances the looper 6 s so the service's delayed work can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        boolean[] stopped = {false};
        idleUntil(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
            // |= keeps the flag true once seen, since each read consumes the entry.
            stopped[0] |= next != null && NotificationResponseReceiverService.class.getName().equals(next.getComponent().getClassName());
            return stopped[0];
        });
        assertTrue(stopped[0]);
        // The connection the reply went out on must still be up with the app in the background.
        assertTrue(XmppConnectionUtils.getInstance(RuntimeEnvironment.getApplication()).isConnected());
    }

    @Test
    public void theOtherUsersPresenceTextShowsOnTheirInfo() throws Exception {
        MainActivity main = Xmpp.signIn(backend, prosody, "201", "4711");
        XMPPTCPConnection bob = peer("202", "4712");
        send(bob, "201", "call me later");
        // The backend pushes 202's presence as BREAK with a status text.
        backend.events.presence("202", State.BREAK.getState(), "in a meeting");
        MessageListActivity chat = openChatFromTheList(main, 0);
        // Waits until the chat's conversation details are loaded before opening its info.
        idleUntil(() -> chat.getMViewModel().getCurrentConversationDetails() != null);

        shadowOf(chat).clickMenuItem(R.id.info);
        OneToOneInfoActivity info = Robolectric.buildActivity(OneToOneInfoActivity.class,
                SignIn.nextStarted(chat, OneToOneInfoActivity.class)).setup().get();
        idleUntil(() -> hasText(info.getWindow().getDecorView(), "in a meeting"));
        assertTrue(hasText(info.getWindow().getDecorView(), "in a meeting"));

        // A later presence change must update the info screen that is already open.
        backend.events.presence("202", State.LONG_BREAK.getState(), "back at two");
        idleUntil(() -> hasText(info.getWindow().getDecorView(), "back at two"));
        assertTrue(hasText(info.getWindow().getDecorView(), "back at two"));
    }

    private static boolean hasText(View view, String text) {
        // Only text views that are shown count, so hidden copies of the text do not pass.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aFileSharedFromAnotherAppGoesToTheChatPickedInTheListAndATextShareIsNotOffered() throws Exception {
        Xmpp.signIn(backend, prosody, "201", "4711");
        XMPPTCPConnection bob = peer("202", "4712");
        BlockingQueue<Message> toBob = inbox(bob);
        send(bob, "201", "send me the minutes");
        // A notification shows Bob's message has arrived, so the conversation exists.
        idleUntil(() -> !shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        File minutes = new File(RuntimeEnvironment.getApplication().getCacheDir(), "minutes.pdf");
        Files.writeString(minutes.toPath(), "minutes of monday");
        // A text shared, not a file: the app is not offered, since the chat shares only files.
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "minutes of monday");
        // No activity of the app resolves for a text/plain send.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(text, 0).isEmpty());

        Intent share = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(minutes));
        List<ResolveInfo> targets = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(share, 0);
        // Exactly one target resolves for the PDF send.
        assertEquals(1, targets.size());
        // The resolved class becomes the intent's explicit target before the activity is built.
        share.setClassName(RuntimeEnvironment.getApplication(), targets.get(0).activityInfo.name);
        // The unchecked cast turns the resolved class name into the activity class to build.
        Activity shareTo = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(targets.get(0).activityInfo.name), share)
                .setup().get();
        // The share screen hosts the chat list in frameLayout; its first row opens the chat, which
        // sends the file.
        MessageListActivity chat = openChatFromTheList(shareTo, (AppCompatActivity) shareTo, R.id.frameLayout);

        idleUntil(() -> !toBob.isEmpty());
        AttachmentExtension file = toBob.poll(5, TimeUnit.SECONDS).getExtension("attachment", "http://www.welsanor.com/im");
        // Index 1 of the stored attachment is its content.
        assertEquals("minutes of monday", backend.messaging.attachments.get(file.fileId)[1]);
    }

    @Test
    public void aFileListHandedToTheShareScreenLeavesOutTheAppsOwnFiles() throws Exception {
        Xmpp.signIn(backend, prosody, "201", "4711");
        send(peer("202", "4712"), "201", "send me the minutes");
        idleUntil(() -> !shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        // One file in the cache directory FileUtils names, one in the app's files directory.
        File copy = new File(FileUtils.getCacheDirectory(), "minutes.pdf");
        File notes = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
        Files.writeString(copy.toPath(), "minutes of monday");
        Files.writeString(notes.toPath(), "my own notes");

        Intent handOff = new Intent(RuntimeEnvironment.getApplication(), ShareToActivity.class)
                .putStringArrayListExtra("filesToBeShared", new ArrayList<>(List.of(copy.getPath(), notes.getPath())));
        ShareToActivity shareTo = Robolectric.buildActivity(ShareToActivity.class, handOff).setup().get();
        idleUntil(() -> false == shareTo.getSupportFragmentManager().executePendingTransactions());
        RecyclerView rows = shareTo.getSupportFragmentManager().findFragmentById(R.id.frameLayout).requireView().findViewById(R.id.chatsList);
        idleUntil(() -> rows.findViewHolderForAdapterPosition(0) != null);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent chat = SignIn.nextStarted(shareTo, MessageListActivity.class);
        // Only the cache copy is passed on to the chat; the files-directory notes are dropped.
        assertEquals(List.of(copy.getPath()), chat.getStringArrayListExtra("filesToBeShared"));
    }

    @Test
    public void aChatArchivedAndUnarchivedOnTheUsersOtherDeviceFollowsHere() throws Exception {
        Xmpp.signIn(backend, prosody, "201", "4711");
        XMPPTCPConnection bob = peer("202", "4712");
        send(bob, "201", "old news");
        MessageRepository chats = MessageRepository.getInstance(RuntimeEnvironment.getApplication());
        // Waits until user 202 and the conversation with them exist in the repository.
        idleUntil(() -> chats.getUserAsync("202", "") != null && chats.getConversationAsync(null, chats.getUserAsync("202", "")) != null);

        // A second session signed in as 201, acting as the same user's other device.
        XMPPTCPConnection otherDevice = peer("201", "4711");
        // Addressed to 201's own bare JID with type normal; the extension names the conversation
        // with 202.
        Message archive = new Message(JidCreate.from("201@" + prosody.domain), Message.Type.normal);
        archive.addExtension(new ArchiveExtension("202@" + prosody.domain));
        otherDevice.sendStanza(archive);
        idleUntil(() -> chats.getConversationAsync(null, chats.getUserAsync("202", "")).isArchivedByUser());
        assertTrue(chats.getConversationAsync(null, chats.getUserAsync("202", "")).isArchivedByUser());

        Message unarchive = new Message(JidCreate.from("201@" + prosody.domain), Message.Type.normal);
        unarchive.addExtension(new UnarchiveExtension("202@" + prosody.domain));
        otherDevice.sendStanza(unarchive);
        idleUntil(() -> !chats.getConversationAsync(null, chats.getUserAsync("202", "")).isArchivedByUser());
        assertFalse(chats.getConversationAsync(null, chats.getUserAsync("202", "")).isArchivedByUser());
    }

    @Test
    public void theMediaBrowserListsTheFilesOfTheChat() throws Exception {
        MainActivity main = Xmpp.signIn(backend, prosody, "201", "4711");
        XMPPTCPConnection bob = peer("202", "4712");
        BlockingQueue<Message> toBob = inbox(bob);
        send(bob, "201", "send me the slides");
        MessageListActivity chat = openChatFromTheList(main, 0);
        pickFile(chat, "slides.txt", "slide 1");
        idleUntil(() -> !toBob.isEmpty());

        shadowOf(chat).clickMenuItem(R.id.info);
        OneToOneInfoActivity info = Robolectric.buildActivity(OneToOneInfoActivity.class,
                SignIn.nextStarted(chat, OneToOneInfoActivity.class)).setup().get();
        // The media count reads 1 once the uploaded file is counted.
        idleUntil(() -> "1".contentEquals(((TextView) info.findViewById(R.id.tvMediaCount)).getText()));
        info.findViewById(R.id.rlMedia).performClick();
        AttachmentActivity media = Robolectric.buildActivity(AttachmentActivity.class,
                SignIn.nextStarted(info, AttachmentActivity.class)).setup().get();
        RecyclerView files = media.findViewById(R.id.rv_attachment_list);
        // The browser lists exactly the one file sent in this chat.
        idleUntil(() -> files.getAdapter() != null && files.getAdapter().getItemCount() == 1);
        assertEquals(1, files.getAdapter().getItemCount());
    }

    /** The chat's attach button, "file", and the picker's answer: a file with this name and text. */
    private static void pickFile(MessageListActivity chat, String name, String text) throws Exception {
        File file = new File(chat.getCacheDir(), name);
        Files.writeString(file.toPath(), text);
        // Grants the camera, storage and media permissions before tapping attach.
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        chat.findViewById(R.id.flAttachment).performClick();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Row 0 of the attach dialog is the file option.
        options.performItemClick(options.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The picker's answer names the file by a file: URI in the result's data.
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Signed in, Bob asks and the user replies on the notification; Bob's inbox, once the reply is in it. */
    private BlockingQueue<Message> replyToBobOnTheNotification() throws Exception {
        Xmpp.signIn(backend, prosody, "201", "4711");
        XMPPTCPConnection bob = peer("202", "4712");
        BlockingQueue<Message> toBob = inbox(bob);
        send(bob, "201", "are you free at three?");
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        idleUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        replyOn(shadowOf(notifications).getAllNotifications().get(0), "yes, at three");
        // Runs the reply service that the notification action started, which sends the reply.
        Xmpp.runStartedServices(NotificationResponseReceiverService.class);
        idleUntil(() -> !toBob.isEmpty());
        return toBob;
    }

    /** Types this text into the notification's reply field and sends it, as the user does; the reply's message id. */
    private static String replyOn(Notification notification, String text) throws Exception {
        // Uses the notification's first action and its first remote input, where the reply is
        // expected.
        Notification.Action reply = notification.actions[0];
        Intent typed = new Intent();
        Bundle input = new Bundle();
        input.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), text);
        // Packs the typed text as RemoteInput results into the intent the action fires with.
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, input);
        // Fires the action's pending intent with that fill-in intent, as the system does when the
        // user sends.
        reply.actionIntent.send(RuntimeEnvironment.getApplication(), 0, typed);
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        // The last started service is the reply's; its stanza id extra identifies the reply.
        return started.get(started.size() - 1).getStringExtra("com.welsanor.messages.msg.notification.stanza.id");
    }

    /** The titles of the notifications that tell a reply was not sent. */
    private static List<String> failuresShown(NotificationManager notifications) {
        List<String> titles = new ArrayList<>();
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            // A missing title becomes the text "null" and is not counted.
            String title = String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
            if (title.startsWith("Failed sending")) {
                titles.add(title);
            }
        }
        return titles;
    }

    /** Taps the item with this title in the pop-up menu that is showing. */
    private static void choose(String title) {
        shadowOf(Looper.getMainLooper()).idle();
        // The latest pop-up window holds the menu; its list is found by walking its views.
        ListView items = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.contentEquals(((MenuItem) items.getAdapter().getItem(i)).getTitle())) {
                // Clicks with the adapter's own view, position and id, as a real tap would.
                items.performItemClick(items.getAdapter().getView(i, null, items), i, items.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails with the title in the message if no menu item matches.
        throw new AssertionError("no " + title + " in the menu");
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private XMPPTCPConnection peer(String user, String password) throws Exception {
        XMPPTCPConnection connection = Xmpp.peer(prosody, user, password);
        peers.add(connection);
        return connection;
    }

    private static BlockingQueue<Message> inbox(XMPPTCPConnection connection) {
        BlockingQueue<Message> inbox = new LinkedBlockingQueue<>();
        connection.addAsyncStanzaListener(stanza -> {
            // The filter passes only Message stanzas, so the cast holds; messages without a body
            // are left out, leaving texts only.
            if (((Message) stanza).getBody() != null) {
                inbox.add((Message) stanza);
            }
        }, StanzaTypeFilter.MESSAGE);
        return inbox;
    }

    /** A text from a peer to a user, as its client sends it; returns the message's id. */
    private String send(XMPPTCPConnection from, String to, String text) throws Exception {
        Message message = new Message(JidCreate.entityBareFrom(to + "@" + prosody.domain), text);
        message.setType(Message.Type.chat);
        from.sendStanza(message);
        // The id set on the stanza, which the app sees and which replies refer to.
        return message.getStanzaId();
    }

    /** The chat tab's list, the row at the position tapped: the chat it opens. */
    private static MessageListActivity openChatFromTheList(MainActivity main, int row) {
        // Tab 0 is the chat tab, whose list goes in fragmentContainer.
        main.tabLayout.getTabAt(0).select();
        return openChatFromTheList(main, main, R.id.fragmentContainer);
    }

    /** The chat list shown in the screen's container, its first row tapped: the chat it opens. */
    private static MessageListActivity openChatFromTheList(Activity screen, AppCompatActivity host, int container) {
        // Loops until no fragment transaction is pending, so the list fragment is attached.
        idleUntil(() -> false == host.getSupportFragmentManager().executePendingTransactions());
        Fragment list = host.getSupportFragmentManager().findFragmentById(container);
        RecyclerView rows = list.requireView().findViewById(R.id.chatsList);
        // Both an item and its bound holder are needed before the click.
        idleUntil(() -> rows.getAdapter().getItemCount() > 0 && rows.findViewHolderForAdapterPosition(0) != null);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent chat = SignIn.nextStarted(screen, MessageListActivity.class);
        // Robolectric only records the start, so the chat is built by hand from the started
        // intent.
        return Robolectric.buildActivity(MessageListActivity.class, chat).setup().get();
    }

    private static List<MessageDetails> shownMessages(MessageListActivity chat) {
        List<MessageDetails> shown = new ArrayList<>();
        // observeForever has no lifecycle owner, so the observer stays for the whole test; each
        // delivery replaces the entire list.
        chat.getMViewModel().getMessages().observeForever(list -> {
            shown.clear();
            shown.addAll(list);
        });
        return shown;
    }
}
