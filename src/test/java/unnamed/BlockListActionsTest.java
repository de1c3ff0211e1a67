/*
 * Drives BlockListActions against FakeRestServer with a series of canned answers and records each
 * callback in order. The local block list, read through MessageInfoPrefs, must change only when
 * the server answers 200 with success true. A 200 with success false, or a 500, must leave it as
 * it was.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.welsanor.messaging.model.BlockItem;
import com.welsanor.messaging.model.MessageInfoPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import testsupport.SignedInProfile;
import testsupport.FakeRestServer;

/** Blocking and unblocking: the local block list follows the server, and only once it reported success. */
@RunWith(RobolectricTestRunner.class)
public class BlockListActionsTest {

    private Application app;
    /**
     * Outcomes in callback order: index n holds the result of request n+1.
     */
    private final List<String> outcomes = new ArrayList<>();
    private final BlockListActions.BlockCallback callback = new BlockListActions.BlockCallback() {
        @Override
        public void onFailure() {
            outcomes.add("failure");
        }

        @Override
        public void onSuccess() {
            outcomes.add("success");
        }
    };

    @Before
    public void setUp() {
        app = SignedInProfile.alice();
        // Clears stored block items, so an entry left by an earlier test cannot break the first
        // null check.
        MessageInfoPrefs.clearBlockList(app);
    }

    @Test
    public void blockAndUnblockChangeTheListOnlyAfterTheServerAgrees() {
        BlockItem bob = new BlockItem(BlockItem.BlockType.IM, "bob@pbx.test", "alice@pbx.test", "busy", "spam");
        // HTTP 200, but success false, which must count as a failure.
        FakeRestServer server = FakeRestServer.install(app, 200, "{\"success\":false}");

        BlockListActions.companion.addBlockItem(app, bob, callback);
        awaitOutcomes(1);
        assertEquals("failure", outcomes.get(0));
        assertNull(MessageInfoPrefs.getBlockItem(app, "bob@pbx.test", BlockItem.BlockType.IM));

        // Switches the canned answer before the next request.
        server.answer(200, "{\"success\":true}");
        BlockListActions.companion.addBlockItem(app, bob, callback);
        awaitOutcomes(2);
        assertEquals("success", outcomes.get(1));
        assertNotNull(MessageInfoPrefs.getBlockItem(app, "bob@pbx.test", BlockItem.BlockType.IM));

        // A 500 on remove must keep the entry that the earlier successful add stored.
        server.answer(500, "{}");
        BlockListActions.companion.removeBlockItem(app, bob, callback);
        awaitOutcomes(3);
        assertEquals("failure", outcomes.get(2));
        assertNotNull(MessageInfoPrefs.getBlockItem(app, "bob@pbx.test", BlockItem.BlockType.IM));

        server.answer(200, "{\"success\":true}");
        BlockListActions.companion.removeBlockItem(app, bob, callback);
        awaitOutcomes(4);
        assertEquals("success", outcomes.get(3));
        assertNull(MessageInfoPrefs.getBlockItem(app, "bob@pbx.test", BlockItem.BlockType.IM));
    }

    /**
     * Waits for at least count outcomes, then asserts exactly count, so an extra callback from one
     * request fails the test.
     */
    private void awaitOutcomes(int count) {
        FakeRestServer.idleUntil(() -> outcomes.size() >= count);
        assertEquals(count, outcomes.size());
    }
}
