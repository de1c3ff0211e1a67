/*
 * Plants a Timber tree through Logger2, logs at several levels and reads back what arrived. The
 * file tree's output is read from logs/latest.log under the app's files directory; a recording
 * tree instead keeps each priority, tag and message. Trees are uprooted after each test, so one
 * test's tree never receives another test's calls.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import timber.log.Timber;

/** The app's logging: what reaches the log file that the diagnose screen uploads, and under which tag. */
@RunWith(RobolectricTestRunner.class)
public class AppLoggingTest {

    @After
    public void uproot() {
        Timber.uprootAll();
    }

    @Test
    public void fileTreeWritesFormattedMessagesUnderTheCallersTagAndDropsVerbose() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Logger2.plant(new FileLogTree(context));

        Logger2.verbose("not kept");
        // The format arguments must already be expanded in the file, and the tag must be the
        // calling class name, AppLoggingTest.
        Logger2.info("registered %s on port %d", "alice", 5060);
        Logger2.error(new IllegalStateException("boom"), "call failed");

        // The file is read straight after the calls, so the tree must have written before they
        // return.
        String log = new String(Files.readAllBytes(
                new File(context.getFilesDir(), "logs/latest.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("INFO") && log.contains("AppLoggingTest: registered alice on port 5060"));
        assertTrue(log, log.contains("ERROR") && log.contains("AppLoggingTest: call failed"));
        assertFalse(log, log.contains("not kept"));
    }

    @Test
    public void taggedLoggerUsesItsOwnTag() {
        List<String> seen = new ArrayList<>();
        Logger2.plant(new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                seen.add(priority + " " + tag + " " + message);
            }
        });

        // tag() replaces the caller-derived tag. warning arrives as Log.WARN, which the recorder
        // writes as its number.
        Logger2.tag("linphone").warning("no route");

        assertEquals(List.of(Log.WARN + " linphone no route"), seen);
    }
}
