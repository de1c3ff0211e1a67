/*
 * A test application's onCreate seeds the legacy SQLite messages table before the normal start
 * runs. The main activity is then launched, and the test checks that the chat list shows the
 * migrated chat as one conversation. A subclass signs in with a different extension and appends a
 * last row with a null sender, which must be skipped without hiding the chat. Both tests share one
 * assertion helper and call SignIn.tearDown afterwards.
 */
package com.welsanor.messaging.v2.migration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.SignIn.idleUntil;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.welsanor.frsipacute.activities.MainActivity;
import com.welsanor.frsiplibrary.profile.Profile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.AndroidKeyStoreForTests;
import testsupport.SignIn;
import testsupport.TestFrsipAcuteApplication;
import unnamed.AppUtils;
import unnamed.ConnectionManager;
import unnamed.NetworkManager;
import welsanor.com.root.R;

/** The app's start on a device whose older version kept its chats in the legacy database: they move to Room. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessageMigrationTest.WithLegacyChats.class)
public class MessageMigrationTest {

    /** The device: signed in as 201 on pbx.test, with two messages of a chat with 202 in the legacy database. */
    public static class WithLegacyChats extends TestFrsipAcuteApplication {
        /**
         * All seeding happens before super.onCreate, so the rows already exist when the app
         * starts.
         */
        @Override
        public void onCreate() {
            AndroidKeyStoreForTests.install();
            Configuration work = new Configuration.Builder().build();
            // Gives WorkManager an instance built from a default configuration, so work scheduled
            // during start has a WorkManager in the test environment.
            WorkManagerImpl.setDelegate(new WorkManagerImpl(this, work, new WorkManagerTaskExecutor(work.getTaskExecutor()), true));
            // extension() is overridable, so a subclass's value is used both here and for each
            // row's owner.
            Profile.setUsername(this, extension());
            Profile.setAddress(this, "pbx.test");
            new NetworkManager(this).setToken("t");
            AppUtils.setMessagingEnabled(this, true);
            SQLiteDatabase legacy = ConnectionManager.getInstance(this).getWritableDatabase();
            // m1 is incoming at 1000 ms and m2 outgoing at 2000 ms, so m2 is the latest message of
            // the chat with 202.
            legacy.insert("messages", null, message("m1", "are we still on?", 1_000, 1));
            legacy.insert("messages", null, message("m2", "see you tomorrow", 2_000, 0));
            // A hook for subclasses. In this class it adds nothing.
            addRows(legacy);
            super.onCreate();
        }

        /** The extension signed in, whose address owns the legacy rows. */
        protected String extension() {
            return "201";
        }

        /** Further legacy rows, after the two messages. */
        protected void addRows(SQLiteDatabase legacy) {
        }

        ContentValues message(String id, String body, long date, int incoming) {
            ContentValues row = new ContentValues();
            row.put("id", id);
            row.put("owner", extension() + "@pbx.test");
            row.put("fromWhom", "202");
            row.put("serverName", "");
            row.put("bodytext", body);
            row.put("dateRec", date);
            row.put("isIncoming", incoming);
            row.put("isread", 1);
            row.put("state", 0);
            return row;
        }
    }

    /** The same, signed in as 203, whose legacy rows end in one that names no sender. */
    public static class WithARowWithoutSenderLast extends WithLegacyChats {
        @Override
        protected String extension() {
            return "203";
        }

        @Override
        protected void addRows(SQLiteDatabase legacy) {
            // At 3000 ms this row is the latest one, and it has an empty body and a null sender.
            ContentValues row = message("m3", "", 3_000, 1);
            row.putNull("fromWhom");
            legacy.insert("messages", null, row);
        }
    }

    @After
    public void tearDown() {
        SignIn.tearDown();
    }

    @Test
    public void theLegacyChatShowsInTheChatListAsOneConversation() {
        assertTheLegacyChatIsShown();
    }

    @Test
    @Config(application = WithARowWithoutSenderLast.class)
    public void aLastRowWithoutSenderIsSkippedAndTheChatStillShows() {
        assertTheLegacyChatIsShown();
    }

    private static void assertTheLegacyChatIsShown() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Selects the first tab and drains the main looper, so the chat list is attached and laid
        // out.
        main.tabLayout.getTabAt(0).select();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = main.findViewById(R.id.chatsList);

        // Uses a reference comparison with Boolean.FALSE, so a null value from before any is
        // posted does not count as finished.
        idleUntil(() -> rows.getChildCount() > 0 && MessageMigration.getMigrationRunning().getValue() == Boolean.FALSE);
        shadowOf(Looper.getMainLooper()).idle();
        // Only one conversation is expected, even though the chat has two messages, or three in
        // the subclass.
        assertEquals(1, rows.getAdapter().getItemCount());
        // Shows m2's body. In the subclass m3 is later, but it is skipped, so the same text is
        // still expected.
        assertEquals("see you tomorrow", ((TextView) rows.getChildAt(0).findViewById(R.id.tvConversationBody)).getText().toString());
        // Checked only after the migration has reported that it is finished.
        assertEquals(0, ConnectionManager.getInstance(main).getPendingCount());
    }
}
