/*
 * Runs SchedulePresenter against a SettingsView that is a dynamic proxy recording every call. The
 * ScheduleRepository uses on-device data, so no server is asked. Each test triggers a preference
 * click and then looks at the last recorded call of a given name. For the first three rows that
 * call is openActivity with the screen class; for the fourth it is setDestinations, which must
 * come before showDestinationChooser.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.welsanor.frsipacute.settings.schedule.TodayScheduleActivity;
import com.welsanor.frsipacute.settings.status.StatusActivity;
import com.welsanor.frsipacute.settings.timeslot.TimeslotActivity;
import com.welsanor.settings.data.source.remote.ScheduleRemoteDataSource;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The schedule tab: its rows open this app's schedule screens and offer the forwarding destinations. */
@RunWith(RobolectricTestRunner.class)
public class SchedulePresenterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** Every call the presenter makes on the view, as the method name followed by its arguments. */
    private final List<List<Object>> calls = new ArrayList<>();
    /**
     * Records the method name, then the arguments. Methods returning a primitive boolean get true,
     * because returning null there would fail on unboxing; every other method gets null.
     */
    private final SettingsView view = (SettingsView) Proxy.newProxyInstance(
            SettingsView.class.getClassLoader(), new Class[]{SettingsView.class},
            (proxy, method, args) -> {
                List<Object> call = new ArrayList<>();
                call.add(method.getName());
                if (args != null) call.addAll(Arrays.asList(args));
                calls.add(call);
                return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
            });
    private SchedulePresenter presenter;
    private ScheduleRepository repository;

    @Before
    public void setUp() {
        // The local (on-device) numbering plan: no server is asked.
        repository = ScheduleRepository.getInstance(app,
                ScheduleRemoteDataSource.Companion.getInstance(app, false, 0));
        presenter = new SchedulePresenter(app, view, repository, true, true, false, false, false, false,
                null, null);
        // Calls made while the presenter was being built are dropped, so lastCall only sees calls
        // from the test itself.
        calls.clear();
    }

    /**
     * Returns the last matching call, or null if there is none. Callers dereference the result, so
     * a missing call fails the test with a NullPointerException.
     */
    private List<Object> lastCall(String name) {
        List<Object> found = null;
        for (List<Object> call : calls) {
            if (call.get(0).equals(name)) found = call;
        }
        return found;
    }

    @Test
    public void firstThreeRowsOpenThisAppsScreens() {
        presenter.onFirstPreferenceClick();
        // Element 0 is the method name, so element 1 is the first argument.
        assertEquals(TodayScheduleActivity.class, lastCall("openActivity").get(1));
        presenter.onSecondPreferenceClick();
        assertEquals(TimeslotActivity.class, lastCall("openActivity").get(1));
        presenter.onThirdPreferenceClick();
        assertEquals(StatusActivity.class, lastCall("openActivity").get(1));
    }

    /** The current-status row loads the statuses when none are known and offers them after "Follow my schedule". */
    @Test
    public void currentStatusRowOffersFollowScheduleAndTheStatuses() {
        CallStatus lunch = new CallStatus("Lunch", "away", new ArrayList<>(), new ArrayList<>());
        // The status is created through the same repository, so the presenter finds it when it
        // loads statuses.
        repository.createStatus(lunch, new CreateStatusCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(boolean noPermission, String errorMessage) {
                throw new AssertionError(errorMessage);
            }
        });

        presenter.onFourthPreferenceClick();

        List<Object> destinations = lastCall("setDestinations");
        // The labels put Follow my schedule first and then the created status. The second
        // argument, at index 2, must start with the same text.
        assertArrayEquals(new CharSequence[]{"Follow my schedule", "Lunch"}, (CharSequence[]) destinations.get(1));
        assertEquals("Follow my schedule", ((CharSequence[]) destinations.get(2))[0]);
        // indexOf finds this same recorded call, so the check proves the destinations are set
        // before the chooser is shown.
        assertTrue(calls.indexOf(destinations) < calls.indexOf(lastCall("showDestinationChooser")));
    }
}
