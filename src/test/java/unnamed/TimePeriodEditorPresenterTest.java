/*
 * Tests TimePeriodEditorPresenter by checking only what reaches its PeriodChangeListener. The view
 * is a do-nothing proxy, and the listener writes the reported position and period into two fields
 * that each test reads afterwards. One test edits each of seven sample periods at position 3.
 * Another reads each period back through SettingsStatusRequests.parseSlotDetail from its JSON. The
 * rest cover a new all-day period and deletion with and without the read-only flag.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.widget.TextView;

import com.welsanor.settings.network.http.SettingsStatusRequests;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Editing a time period of a time slot: the editor saves the period of its repeat kind. */
@RunWith(RobolectricTestRunner.class)
public class TimePeriodEditorPresenterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A dynamic proxy whose handler returns null for every call, so each view call the presenter
     * makes does nothing. A view method with a primitive return type would throw
     * NullPointerException when that null is unboxed.
     */
    private final TimePeriodEditorView view = (TimePeriodEditorView) Proxy.newProxyInstance(
            TimePeriodEditorView.class.getClassLoader(), new Class[]{TimePeriodEditorView.class},
            (proxy, method, args) -> null);

    /**
     * Stays null until a listener callback fires, which the read-only test relies on.
     */
    private Integer position;
    private SlotDetail saved;

    private final TimePeriodEditorPresenter.PeriodChangeListener listener =
            new TimePeriodEditorPresenter.PeriodChangeListener() {
                @Override
                public void onPeriodCreated(SlotDetail period) {
                    // -1 keeps a creation apart from an update, whose positions in these tests are
                    // 0 or above.
                    position = -1;
                    saved = period;
                }

                @Override
                public void onPeriodUpdated(int at, SlotDetail period) {
                    position = at;
                    saved = period;
                }

                @Override
                public void onPeriodRemoved(int at) {
                    position = at;
                    saved = null;
                }
            };

    /**
     * Hour and minute go through AppUtils.toDurationMillis, the form every slot constructor except
     * BasicTimeSlot's takes times in.
     */
    private static long at(int hour, int minute) {
        return AppUtils.toDurationMillis(hour, minute);
    }

    private static SparseBooleanArray days(int... picked) {
        // Only the picked indices are stored as true; SparseBooleanArray.get gives false for any
        // other day, so days(2) marks one entry.
        SparseBooleanArray days = new SparseBooleanArray(7);
        for (int day : picked) days.put(day, true);
        return days;
    }

    /** One period of every repeat kind the editor offers. */
    private static List<SlotDetail> periodsOfEveryKind() {
        // Seven periods of six classes; MonthlyTimeSlot appears twice with different numeric
        // arguments.
        return Arrays.asList(
                new BasicTimeSlot("Work", "desk", 9, 0, 17, 30),
                new WeekdayTimeSlot("Gym", "", at(18, 0), at(19, 15), days(1, 3, 5)),
                new MonthlyTimeSlot("Rent", "", at(8, 0), at(9, 0), 1, 12, 1, 5),
                new MonthlyByAppearanceRule("Board", "", at(10, 0), at(11, 0), days(2), 2),
                new DateRangeSlot("Summer", "", at(9, 0), at(16, 0), 6, 8),
                new MonthlyTimeSlot("Holidays", "", at(9, 0), at(12, 0), 12, 12, 20, 31),
                new OnceTimeSlot("Trip", "", at(8, 0), at(20, 45),
                        AppUtils.toDateMillis(2026, 3, 5), AppUtils.toDateMillis(2026, 3, 7)));
    }

    @Test
    public void editingAPeriodKeepsItsKindAndValuesAtItsPosition() throws Exception {
        for (SlotDetail period : periodsOfEveryKind()) {
            // A new presenter for each period, but position and saved are shared fields, so each
            // pass overwrites the previous pass's values. The last argument false is the one
            // deleteRemovesThePeriodUnlessReadOnly sets to true for read-only.
            TimePeriodEditorPresenter presenter =
                    new TimePeriodEditorPresenter(context, view, listener, 3, period, false);
            presenter.start();
            presenter.edit();

            assertEquals(Integer.valueOf(3), position);
            // The title is the failure message, so a failing assertion names the period.
            assertEquals(period.getTitle(), period.getClass(), saved.getClass());
            // Periods are compared by their toJson text, not with equals.
            assertEquals(period.toJson().toString(), saved.toJson().toString());
        }
    }

    /** What the editor saves goes to the server in the "slot_details" form and must come back alike. */
    @Test
    public void savedPeriodsAreReadBackFromTheServerFormAsTheSameKind() throws Exception {
        for (SlotDetail period : periodsOfEveryKind()) {
            // Rebuilt from the text, so the parser gets a new object rather than the one toJson
            // returned.
            JSONObject json = new JSONObject(period.toJson().toString());
            SlotDetail parsed = SettingsStatusRequests.INSTANCE.parseSlotDetail(json);

            assertEquals(period.getTitle(), period.getClass(), parsed.getClass());
            assertEquals(period.toJson().toString(), parsed.toJson().toString());
        }
    }

    @Test
    public void allDayMakesANewPeriodFromMidnightTo2359() throws Exception {
        // With no position or period given, add reports through onPeriodCreated, whose -1 the
        // assertion below expects.
        TimePeriodEditorPresenter presenter = new TimePeriodEditorPresenter(context, view, listener);
        presenter.start();
        // Two new TextViews serve as the fields the toggle is given; their content is not checked.
        presenter.onAllDayToggled(true, new TextView(context), new TextView(context));
        presenter.add();

        assertEquals(Integer.valueOf(-1), position);
        assertTrue(saved instanceof BasicTimeSlot);
        assertTrue(saved.isAllDay());
        assertEquals("00:00-23:59", saved.toJson().getString("time"));
    }

    /** A global slot's period is shown read-only: nothing is saved or removed; otherwise delete removes it. */
    @Test
    public void deleteRemovesThePeriodUnlessReadOnly() {
        SlotDetail period = new BasicTimeSlot("Work", "", 9, 0, 17, 0);
        TimePeriodEditorPresenter readOnly =
                new TimePeriodEditorPresenter(context, view, listener, 2, period, true);
        readOnly.edit();
        readOnly.delete();
        readOnly.add();
        // Still null, so none of edit, delete or add reached the listener.
        assertNull(position);

        // A non-read-only presenter that is never started; delete alone reports position 2.
        new TimePeriodEditorPresenter(context, view, listener, 2, period, false).delete();
        assertEquals(Integer.valueOf(2), position);
        // Null because onPeriodRemoved is the only callback that sets saved to null.
        assertNull(saved);
    }
}
