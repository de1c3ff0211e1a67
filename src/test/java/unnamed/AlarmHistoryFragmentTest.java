/*
 * Signs in through the login screen against a RestBackend, opens the alarm history tab and checks
 * which alert ids the fragment's list holds. It checks once with all alerts shown and again after
 * the type spinner changes the filter. The list fills in asynchronously, so each check first idles
 * until the expected size is reached.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.welsanor.frsipacute.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.FragmentsAvailable;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.RestBackend;
import testsupport.SignIn;
import testsupport.TestFrsipAcuteApplication;
import welsanor.com.root.R;

/** The alarms tab, signed in from the launcher: all alerts, then only the missed ones the user picks. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrsipAcuteApplication.class)
public class AlarmHistoryFragmentTest {

    /**
     * A new backend per test instance; tearDown closes it after the sign-in teardown.
     */
    private final RestBackend backend = new RestBackend();

    public AlarmHistoryFragmentTest() throws Exception {
    }

    @After
    public void tearDown() {
        SignIn.tearDown();
        backend.close();
    }

    @Test
    public void theMissedFilterListsOnlyTheAlertsNotAcknowledged() {
        MainActivity main = SignIn.throughLoginScreen(backend, "201", "4711");
        SignIn.tapTab(main, FragmentsAvailable.ALARM_HISTORY);
        AlarmHistoryFragment alarms = (AlarmHistoryFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        SignIn.idleUntil(() -> alarms.alarms.size() == 2);
        assertEquals(List.of("51", "52"), ids(alarms));

        // Spinner position 1 is the filter this test picks; only alert 51 stays, so 52 is the one
        // filtered out.
        alarms.typeSpinner.setSelection(1);
        SignIn.idleUntil(() -> alarms.alarms.size() == 1);
        assertEquals(List.of("51"), ids(alarms));
    }

    /**
     * Collects the ids in list order, so the assertions also check that the order is kept.
     */
    private static List<String> ids(AlarmHistoryFragment alarms) {
        List<String> ids = new ArrayList<>();
        for (AlarmHistory alarm : alarms.alarms) {
            ids.add(alarm.id);
        }
        return ids;
    }
}
