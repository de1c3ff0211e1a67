package com.welsanor.settings.today.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.frsipacute.activities.MainActivity;
import com.welsanor.frsipacute.settings.schedule.TodayScheduleActivity;
import com.welsanor.frsipacute.settings.status.StatusActivity;
import com.welsanor.frsipacute.settings.status.editor.StatusEditorActivity;
import com.welsanor.frsipacute.settings.timeslot.TimeslotActivity;
import com.welsanor.frsipacute.settings.timeslot.editor.TimeslotEditorActivity;
import com.welsanor.settings.timeslot.priority.TimeSlotPriorityActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.FragmentsAvailable;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Consumer;

import standin.RestBackend;
import testsupport.SignIn;
import testsupport.TestFrsipAcuteApplication;
import unnamed.PriorityFragment;
import unnamed.ScheduleFragment;
import unnamed.TimePeriodEditorFragment;
import unnamed.TimeSlot2;
import welsanor.com.root.R;

/**
 * The schedule tab, signed in from the launcher against the REST stand-in's numbering plan: a status
 * is added, a time slot is added, given a status and a priority, today's schedule is shown, and the
 * current status is picked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrsipAcuteApplication.class)
public class ScheduleTabTest {

    private RestBackend backend;
    private MainActivity main;
    private ScheduleFragment tab;

    @Before
    public void setUp() throws Exception {
        backend = new RestBackend();
        // The device's sounds (the tab shows the notification tone's title); Robolectric's player knows none.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        main = SignIn.throughLoginScreen(backend, "201", "4711");
        SignIn.tapTab(main, FragmentsAvailable.SCHEDULE);
        SignIn.idleUntil(() -> backend.received.contains("GET /RESTful/index.php/get/frsipswitchboard/schedule/view/form"));
        tab = (ScheduleFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @After
    public void tearDown() {
        SignIn.tearDown();
        backend.close();
    }

    @Test
    public void aStatusNeedsANameAndIsListedOnceSaved() {
        // The third preference row opens the status list, where the seeded "Office" status is
        // shown.
        assertTrue(tab.thirdPreference.isEnabled());
        tab.thirdPreference.performClick();
        ActivityController<StatusActivity> statuses = opened(main, StatusActivity.class);
        SignIn.idleUntil(() -> SignIn.row(statuses.get(), "Office") != null);
        assertNotNull(SignIn.row(statuses.get(), "Office"));

        statuses.get().findViewById(R.id.fabAddStatus).performClick();
        StatusEditorActivity editor = opened(statuses.get(), StatusEditorActivity.class).get();
        // Saving with no name sets an error on the name field and keeps the editor open.
        shadowOf(editor).clickMenuItem(R.id.action_save);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(editor.getString(R.string.please_input_name), ((EditText) editor.findViewById(R.id.edtName)).getError());
        assertFalse(editor.isFinishing());

        ((EditText) editor.findViewById(R.id.edtName)).setText("Night shift");
        ((EditText) editor.findViewById(R.id.edtDescription)).setText("After eight");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        SignIn.idleUntil(editor::isFinishing);
        assertTrue(backend.received.toString(), editor.isFinishing());

        // Pausing and resuming the list screen makes it read the statuses again, so the saved one
        // shows with its name and description.
        statuses.pause().resume();
        SignIn.idleUntil(() -> SignIn.row(statuses.get(), "Night shift") != null);
        assertNotNull(SignIn.row(statuses.get(), "Night shift"));
        assertNotNull(SignIn.row(statuses.get(), "After eight"));
    }

    @Test
    public void aNewTimeSlotGetsAStatusAndAPriority() {
        // A new slot with one period, daily 9:00 to 17:00 as the period editor offers it.
        ActivityController<TimeslotActivity> slots = addSlotWithStatus("Late shift", period -> { }, "Closed");
        // The list is reloaded by pause and resume; the new row must then show the status "Closed"
        // that was picked.
        slots.pause().resume();
        SignIn.idleUntil(() -> SignIn.row(slots.get(), "Late shift") != null && textUnder(SignIn.row(slots.get(), "Late shift")).contains("Closed"));
        assertTrue(textUnder(SignIn.row(slots.get(), "Late shift")).contains("Closed"));

        // On the priority screen it is dragged up from the bottom and saved; the server keeps that order.
        shadowOf(slots.get()).clickMenuItem(R.id.action_priority);
        TimeSlotPriorityActivity priority = opened(slots.get(), TimeSlotPriorityActivity.class).get();
        // Four slots are listed once loaded, and the new slot comes last, at index 3.
        SignIn.idleUntil(() -> names(priority).size() == 4);
        assertEquals("Late shift", names(priority).get(3));
        dragLastRowOntoTheFirst(priority.findViewById(R.id.rvStatus));
        List<String> arranged = names(priority);
        // The drag only has to move the new slot above the last place; its exact new index is not
        // checked.
        assertTrue(arranged.toString(), arranged.indexOf("Late shift") < 3);
        shadowOf(priority).clickMenuItem(R.id.action_save);
        SignIn.idleUntil(priority::isFinishing);
        assertTrue(backend.received.toString(), priority.isFinishing());

        shadowOf(slots.get()).clickMenuItem(R.id.action_priority);
        // A fresh priority screen reads the order from the server, so it must match the order that
        // was saved.
        TimeSlotPriorityActivity again = opened(slots.get(), TimeSlotPriorityActivity.class).get();
        SignIn.idleUntil(() -> names(again).size() == 4);
        assertEquals(arranged, names(again));
    }

    @Test
    public void aOneTimeSlotAddedOnAPhoneInArabicShowsInTodaysSchedule() {
        Locale before = Locale.getDefault();
        try {
            // The phone's language is Arabic (Egypt), whose dates are written with Arabic-Indic digits.
            Locale.setDefault(Locale.forLanguageTag("ar-EG"));
            // Both the default Locale and the resource qualifiers are switched, so formatted dates
            // and the app's resources both use Arabic. The finally block restores only the Locale.
            RuntimeEnvironment.setQualifiers("ar-rEG");
            // A new slot with one period: once, all day today, as the period editor offers it.
            addSlotWithStatus("Day off", period -> {
                period.findViewById(R.id.rlRepeat).performClick();
                pickFromTheDialog("Once");
                period.findViewById(R.id.scOnceAllDay).performClick();
            }, "Lunch");

            // The server reads its dates: today's schedule starts with it at midnight, its slot shown on a tap.
            tab.firstPreference.performClick();
            TodayScheduleActivity today = opened(main, TodayScheduleActivity.class).get();
            // Today's schedule is loaded once the "Closed" row shows. Tapping the "Lunch" row, the
            // status the new slot was given, must show the slot's name "Day off".
            SignIn.idleUntil(() -> SignIn.row(today, "Closed") != null);
            SignIn.row(today, "Lunch").performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(SignIn.row(today, "Day off"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void todaysScheduleShowsTheStatusOfEachPartOfTheDay() {
        // The current-status row's summary is filled in only once the tab has its answer from the
        // server, so the test waits for it.
        SignIn.idleUntil(() -> tab.fourthPreference.getSummary() != null);
        assertEquals(main.getString(R.string.follow_my_schedule), tab.fourthPreference.getSummary().toString());
        tab.firstPreference.performClick();
        TodayScheduleActivity today = opened(main, TodayScheduleActivity.class).get();
        SignIn.idleUntil(() -> SignIn.row(today, "Lunch") != null);
        // The seeded slots that hold every day: the lunch break, and the administrator's evening slot.
        assertTrue(textUnder(SignIn.row(today, "Lunch")).contains("12:00 PM - 1:00 PM"));
        assertTrue(textUnder(SignIn.row(today, "Closed")).contains("5:00 PM - 11:59 PM"));
    }

    @Test
    public void theCurrentStatusRowShowsTheStatusPicked() {
        SignIn.idleUntil(() -> tab.fourthPreference.getSummary() != null);
        tab.fourthPreference.performClick();
        pickFromTheDialog("Closed");
        SignIn.idleUntil(() -> "Closed".equals(backend.schedule.simpleStatus("201")));

        // The row shows the pick at once; opened again, the tab reads it back from the server.
        SignIn.tapTab(main, FragmentsAvailable.SETTINGS);
        SignIn.tapTab(main, FragmentsAvailable.SCHEDULE);
        ScheduleFragment again = (ScheduleFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertTrue(again != tab);
        SignIn.idleUntil(() -> again.fourthPreference.getSummary() != null);
        assertEquals("Closed", String.valueOf(again.fourthPreference.getSummary()));
    }

    @Test
    @Config(qualifiers = "+land")
    public void todaysScheduleOpensOnThePartOfTheDayNow() {
        TimeZone before = TimeZone.getDefault();
        try {
            // The phone is held sideways and its clock reads 8 PM: the evening's "Closed", the last part, is now.
            int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
            // The offset makes local time 20:00 whatever the UTC hour is. At UTC 10, (56 - 10) %
            // 24 - 12 = 10, so GMT+10 gives 20:00. At UTC 0, 56 % 24 - 12 = -4, so GMT-4 gives
            // 20:00 on the previous day. Offsets stay between -12 and +11.
            TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+d", (56 - utcHour) % 24 - 12)));
            tab.firstPreference.performClick();
            TodayScheduleActivity today = opened(main, TodayScheduleActivity.class).get();
            RecyclerView list = today.findViewById(R.id.rvStatus);
            SignIn.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);

            View now = null;
            // The row whose first text is "Closed" is searched among the laid-out children; if
            // several match, the last one is kept.
            for (int i = 0; i < list.getChildCount(); i++) {
                if (textUnder(list.getChildAt(i)).startsWith("Closed ")) {
                    now = list.getChildAt(i);
                }
            }
            assertNotNull(now);
            // Its bottom edge lies within the list's height, so the list has scrolled or laid out
            // to show the current part of the day.
            assertTrue(now.getBottom() <= list.getHeight());
        } finally {
            TimeZone.setDefault(before);
        }
    }

    /** Taps the row with that text in the list dialog the screen opened. */
    /**
     * Schedule tab → Time slots → +: a slot with one period, set on the period dialog by {@code period}, saved as
     * {@code name}, then opened again and given {@code status}. Returns the time slots screen.
     */
    private ActivityController<TimeslotActivity> addSlotWithStatus(String name, Consumer<AlertDialog> period, String status) {
        // The second preference row opens the time slots list, which counts as loaded once the
        // seeded "Lunch break" row shows.
        tab.secondPreference.performClick();
        ActivityController<TimeslotActivity> slots = opened(main, TimeslotActivity.class);
        SignIn.idleUntil(() -> SignIn.row(slots.get(), "Lunch break") != null);
        slots.get().findViewById(R.id.fabAddTimeSlot).performClick();
        TimeslotEditorActivity editor = opened(slots.get(), TimeslotEditorActivity.class).get();
        editor.findViewById(R.id.fabAddTimePeriod).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The period editor is a dialog fragment found by its tag; its AlertDialog is handed to
        // period before the positive button is pressed.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) editor.getSupportFragmentManager()
                .findFragmentByTag(TimePeriodEditorFragment.TAG)).getDialog();
        period.accept(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) editor.findViewById(R.id.edtName)).setText(name);
        shadowOf(editor).clickMenuItem(R.id.action_save);
        SignIn.idleUntil(editor::isFinishing);
        // Pause and resume reload the slot list, so the saved slot appears as a row that can be
        // tapped.
        slots.pause().resume();
        SignIn.idleUntil(() -> SignIn.row(slots.get(), name) != null);

        // Opened again, it is given a status.
        SignIn.row(slots.get(), name).performClick();
        TimeslotEditorActivity again = opened(slots.get(), TimeslotEditorActivity.class).get();
        // Tapping the status field opens a list dialog of statuses, from which the one named is
        // picked.
        again.findViewById(R.id.edtStatus).performClick();
        pickFromTheDialog(status);
        shadowOf(again).clickMenuItem(R.id.action_save);
        SignIn.idleUntil(again::isFinishing);
        return slots;
    }

    /**
     * Waits until the latest dialog is a showing AlertDialog, then clicks each item whose text
     * equals text, passing the position as both position and id. If nothing matches, nothing is
     * clicked.
     */
    private static void pickFromTheDialog(String text) {
        SignIn.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < choices.getCount(); i++) {
            if (text.contentEquals((CharSequence) choices.getItemAtPosition(i))) {
                choices.performItemClick(null, i, i);
            }
        }
    }

    /** The activity of that class the screen started, created and resumed. */
    private static <T extends Activity> ActivityController<T> opened(Activity from, Class<T> type) {
        // SignIn.nextStarted gives the intent the opener started for that class; setup creates,
        // starts and resumes the activity, and the main looper is idled after it.
        ActivityController<T> controller = Robolectric.buildActivity(type, SignIn.nextStarted(from, type)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** All texts shown in a row. */
    private static String textUnder(View row) {
        // Each TextView adds its text and a space, so "Closed " at the start means the first text
        // in the row is exactly "Closed". Views that are neither a TextView nor a ViewGroup add
        // nothing.
        if (row instanceof TextView) {
            return ((TextView) row).getText() + " ";
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; row instanceof ViewGroup && i < ((ViewGroup) row).getChildCount(); i++) {
            texts.append(textUnder(((ViewGroup) row).getChildAt(i)));
        }
        return texts.toString();
    }

    private static List<String> names(TimeSlotPriorityActivity screen) {
        List<String> names = new ArrayList<>();
        // The order is read from the PriorityFragment's plans list, not from the views, so it
        // reflects the state the fragment will save.
        for (TimeSlot2 slot : ((PriorityFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container)).plans) {
            names.add(slot.getName());
        }
        return names;
    }

    /** A user's long press on the last row and drag up to the first one. */
    private static void dragLastRowOntoTheFirst(RecyclerView list) {
        View last = list.getChildAt(list.getChildCount() - 1);
        // The touch lands 50 px into the last row and moves from its vertical centre to the first
        // row's centre.
        float x = last.getX() + 50;
        float from = last.getY() + last.getHeight() / 2f;
        float to = list.getChildAt(0).getY() + list.getChildAt(0).getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, from, 0));
        // Holding 800 ms after the down event lets the long press start the drag before any move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // Twenty moves, each 1/20 of the way; at step 10 the touch is halfway between the two
        // centres.
        for (int step = 1; step <= 20; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x,
                    from + (to - from) * step / 20, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The list is measured and laid out again after each move, so the moved rows take
            // their new positions before the next event.
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, to, 0));
        // After the up event the looper runs another 500 ms, so the row settles before the order
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
