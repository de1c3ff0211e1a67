package com.welsanor.blockage;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.widget.ListView;

import com.welsanor.messaging.model.BlockItem;
import com.welsanor.messaging.model.MessageInfoPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import standin.RestBackend;
import testsupport.SignIn;
import testsupport.TestFrsipAcuteApplication;
import unnamed.BlockListActions;
import unnamed.BlocklistSync;
import welsanor.com.root.R;

/** Signed in: two numbers blocked reach the server and the block list screen; one unblocked from the list leaves one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrsipAcuteApplication.class)
public class BlockListActivityTest {
    private RestBackend backend;

    @After
    public void tearDown() {
        // Sign-in state is cleared before the backend it talked to is closed.
        SignIn.tearDown();
        backend.close();
    }

    @Test
    public void addTwoAndRemoveOneFromTheList() throws Exception {
        backend = new RestBackend();
        SignIn.throughLoginScreen(backend, "201", "4711");
        Application app = RuntimeEnvironment.getApplication();
        // This one list collects every asynchronous result. A size of 2 means both blocks have
        // answered, and a size of 3 means the sync has too.
        List<String> outcomes = new ArrayList<>();
        BlockListActions.BlockCallback callback = new BlockListActions.BlockCallback() {
            @Override
            public void onFailure() {
                outcomes.add("failure");
            }

            @Override
            public void onSuccess() {
                outcomes.add("success");
            }
        };
        for (String number : new String[]{"202@127.0.0.1", "203@127.0.0.1"}) {
            // Each entry is a call block for the signed-in user 201.
            BlockListActions.companion.addBlockItem(app, new BlockItem(BlockItem.BlockType.Call, number, "201@127.0.0.1", "", ""), callback);
        }
        SignIn.idleUntil(() -> outcomes.size() == 2);
        assertEquals(List.of("success", "success"), outcomes);

        BlockListActivity screen = Robolectric.buildActivity(BlockListActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.chatsList);
        assertEquals(2, list.getAdapter().getCount());
        // Tapping row 0, the 202 entry, opens a confirmation dialog, and its positive button
        // confirms the unblock.
        list.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removal is asynchronous, so the test waits until the adapter drops to one row.
        SignIn.idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("203@127.0.0.1", ((BlockItem) list.getAdapter().getItem(0)).fromBareJid);

        // With the local list cleared, the checks below can pass only if the sync fills it again
        // from the server.
        MessageInfoPrefs.clearBlockList(app);
        BlocklistSync.sync(app, synced -> {
            outcomes.add("synced " + synced);
            // The callback is a Kotlin function type, so the Java lambda has to return Unit.
            return kotlin.Unit.INSTANCE;
        });
        SignIn.idleUntil(() -> outcomes.size() == 3);
        // After the sync, the stored list holds exactly one entry, and it is 203.
        assertEquals("203@127.0.0.1", MessageInfoPrefs.getBlockList(app).get(0).fromBareJid);
        assertEquals(1, MessageInfoPrefs.getBlockList(app).size());
    }
}
