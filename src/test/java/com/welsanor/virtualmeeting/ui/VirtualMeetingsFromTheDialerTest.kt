/*
 * Walks the virtual meetings feature on Robolectric, starting from the dialer. openList signs in,
 * selects the dialer tab, clicks the virtual meetings tile and builds VirtualMeetingActivity from
 * the intent the main screen started. openMeeting then clicks a row and builds VMEditActivity the
 * same way. The tests read and change the title, description and attendees of a meeting through
 * the screen's cells, attendees page and toolbar menu. They then check the requests the backend
 * recorded in received. The list controller stays in a field so later steps can pause and resume
 * it to reload. MeetingDependencies' repository is cleared around every test and before reloads
 * that must read from the backend.
 */
package com.welsanor.virtualmeeting.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsipacute.activities.MainActivity
import com.welsanor.virtualmeeting.R
import com.welsanor.virtualmeeting.ui.attendeesearch.EditAttendeeFragmentDialog
import com.welsanor.virtualmeeting.ui.edit.VMEditActivity
import com.welsanor.virtualmeeting.ui.edit.components.cells.EditCellEditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.FragmentsAvailable
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.RestBackend
import testsupport.SignIn
import testsupport.TestFrsipAcuteApplication
import unnamed.AttendeesFragment
import unnamed.MeetingDependencies

/**
 * Signed in, from the dialer's virtual meetings tile: the user's meetings are listed and open in
 * the detail screen; a new one is refused without attendees and posted with one; one is edited and
 * one deleted on the server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestFrsipAcuteApplication::class)
class VirtualMeetingsFromTheDialerTest {

    private lateinit var backend: RestBackend
    /**
     * Set only by openList; rows(), reloadedTitles and openMeeting without sign-in all need it
     * opened first.
     */
    private lateinit var list: ActivityController<VirtualMeetingActivity>

    @Before
    fun setUp() {
        // The repository is cleared before the backend is created, so no repository built in an
        // earlier test is reused.
        MeetingDependencies.INSTANCE.clearRepository()
        backend = RestBackend()
    }

    @After
    fun tearDown() {
        MeetingDependencies.INSTANCE.clearRepository()
        SignIn.tearDown()
        backend.close()
    }

    @Test
    fun theMeetingsListedOpenWithTheirDetailsAndAttendees() {
        // Row 0 is the backend's meeting with id 1, as the GET assertion at the end of this test
        // confirms.
        val meeting = openMeeting(0)

        assertEquals("Weekly planning", cellText(meeting, R.id.editCellTitle))
        assertEquals("Plans for the week", cellText(meeting, R.id.editCellDescription))
        assertEquals("500001", meeting.findViewById<TextView>(R.id.accessCodeText).text.toString())
        // Opened from the list, the screen is in view mode: view title, edit action shown, done
        // action hidden.
        assertEquals(meeting.getString(R.string.virtual_meeting_title_view), meeting.supportActionBar?.title)
        assertTrue(menuItem(meeting, R.id.action_edit).isVisible)
        assertFalse(menuItem(meeting, R.id.action_done).isVisible)
        val attendees = attendees(meeting).binding.attendeeList
        // Attendees fill in after the screen shows, so the test idles until one row is adapted.
        SignIn.idleUntil { attendees.adapter?.itemCount == 1 }
        assertEquals(1, attendees.adapter?.itemCount)
        assertTrue(backend.received.toString(), backend.received.contains("GET /RESTful/index.php/get/virtualmeeting/virtualmeeting/1"))
    }

    @Test
    fun aNewMeetingIsRefusedWithoutAttendeesAndPostedWithOne() {
        openList()
        // Item 0 of the list's action bar is taken as the create action, so this depends on the
        // order of that menu.
        actionBarMenu(list.get()).performIdentifierAction(actionBarMenu(list.get()).getItem(0).itemId, 0)
        val create = Robolectric.buildActivity(VMEditActivity::class.java,
            SignIn.nextStarted(list.get(), VMEditActivity::class.java)).setup().get()
        // The title cell turning focusable is the sign that the create screen is ready for input.
        SignIn.idleUntil { cell(create, R.id.editCellTitle).isFocusable }
        assertEquals(create.getString(R.string.virtual_meeting_title_create), create.supportActionBar?.title)
        cell(create, R.id.editCellTitle).setText("Budget review")

        tap(create, R.id.action_done)
        // Done with an empty attendee list shows the validation toast and keeps the screen open.
        assertEquals(create.getString(R.string.vm_validation_error_attendee_list_empty), ShadowToast.getTextOfLatestToast())
        assertFalse(create.isFinishing)

        attendees(create).binding.addButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The add dialog is a child of the attendees fragment; single() fails if there are none or
        // several.
        val dialog = attendees(create).childFragmentManager.fragments.filterIsInstance<EditAttendeeFragmentDialog>().single()
            .dialog as androidx.appcompat.app.AlertDialog
        dialog.findViewById<EditText>(R.id.attendeeName)!!.setText("Carol Clark")
        dialog.findViewById<EditText>(R.id.attendeeEmail)!!.setText("carol@example.test")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Confirming an attendee changes only the screen, so no post request may have been sent
        // yet.
        assertFalse(backend.received.toString(), backend.received.any { it.contains("post/virtualmeeting/virtualmeeting/") })

        // With one attendee, done posts the meeting and finishes the screen with RESULT_OK.
        tap(create, R.id.action_done)
        SignIn.idleUntil { create.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(create).resultCode)
        assertTrue(backend.received.toString(), backend.received.contains("POST /RESTful/index.php/post/virtualmeeting/virtualmeeting/"))
        // reloadedTitles sorts its result, so the expected list is in sorted order, not row order.
        assertEquals(listOf("Budget review", "Weekly planning"), reloadedTitles(2))
    }

    @Test
    fun anEditedMeetingIsPutAndReadBackFromTheServer() {
        val meeting = openMeeting(0)
        tap(meeting, R.id.action_edit)
        assertEquals(meeting.getString(R.string.virtual_meeting_title_edit), meeting.supportActionBar?.title)
        cell(meeting, R.id.editCellDescription).setText("Plans and the budget")
        tap(meeting, R.id.action_done)
        SignIn.idleUntil { meeting.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(meeting).resultCode)
        // The edit goes out as a POST to the put path for id 1, not as an HTTP PUT.
        assertTrue(backend.received.toString(), backend.received.contains("POST /RESTful/index.php/put/virtualmeeting/virtualmeeting/1"))

        // The next start of the app reads the meeting from the server afresh.
        MeetingDependencies.INSTANCE.clearRepository()
        list.pause().resume()
        // signIn = false reuses the open list instead of signing in again, and only waits for a
        // row.
        assertEquals("Plans and the budget", cellText(openMeeting(0, signIn = false), R.id.editCellDescription))
    }

    @Test
    fun aDeletedMeetingLeavesTheList() {
        val meeting = openMeeting(0)
        // Delete asks for confirmation in an AlertDialog; its positive button is clicked on the
        // next line.
        tap(meeting, R.id.action_delete)
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        SignIn.idleUntil { meeting.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(meeting).resultCode)
        // The delete is sent as a POST to the delete path for id 1.
        assertTrue(backend.received.toString(), backend.received.contains("POST /RESTful/index.php/delete/virtualmeeting/virtualmeeting/1"))

        MeetingDependencies.INSTANCE.clearRepository()
        // reloadedTitles(0) waits for both an empty adapter and no child views before returning
        // the empty list.
        assertEquals(emptyList<String>(), reloadedTitles(0))
    }

    /** Signs in, opens the dialer tab and taps its virtual meetings tile; the list screen waits for its first row. */
    private fun openList() {
        val main: MainActivity = SignIn.throughLoginScreen(backend, "201", "4711")
        (0 until main.tabLayout.tabCount).map { main.tabLayout.getTabAt(it)!! }
            .single { it.tag == FragmentsAvailable.DIALER }.select()
        // The dialer tab is picked by its tag, and idling attaches its content before the tile is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle()
        // The tile id comes from the root app module's R, not the virtual meeting module's R used
        // elsewhere.
        val tile = main.findViewById<View>(welsanor.com.root.R.id.flVirtualMeeting)
        assertEquals(View.VISIBLE, tile.visibility)
        tile.performClick()
        list = Robolectric.buildActivity(VirtualMeetingActivity::class.java,
            SignIn.nextStarted(main, VirtualMeetingActivity::class.java)).setup()
        // At least one row must be laid out, because openMeeting reaches rows through their view
        // holders.
        SignIn.idleUntil { rows().childCount > 0 }
    }

    private fun openMeeting(position: Int, signIn: Boolean = true): VMEditActivity {
        if (signIn) openList() else SignIn.idleUntil { rows().childCount > 0 }
        // findViewHolderForAdapterPosition is null for a row that is not laid out, and !! turns
        // that into an immediate failure; the click goes to the row's rlVm view.
        rows().findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.rlVm).performClick()
        val meeting = Robolectric.buildActivity(VMEditActivity::class.java,
            SignIn.nextStarted(list.get(), VMEditActivity::class.java)).setup().get()
        // A non-empty title cell marks the meeting as loaded into the screen.
        SignIn.idleUntil { cellText(meeting, R.id.editCellTitle).isNotEmpty() }
        return meeting
    }

    /** The list after the user comes back to it (read from the server when nothing is cached): its titles, once it shows [count]. */
    private fun reloadedTitles(count: Int): List<String> {
        // The pause and resume cycle is what makes the list reload.
        list.pause().resume()
        // Both counts must match, because titles are read from laid-out child views, not from the
        // adapter.
        SignIn.idleUntil { (rows().adapter?.itemCount ?: 0) == count && rows().childCount == count }
        return (0 until rows().childCount).map { rows().getChildAt(it).findViewById<TextView>(R.id.tvTitle).text.toString() }.sorted()
    }

    private fun rows(): RecyclerView = list.get().findViewById(R.id.recyclerView)

    private fun cell(screen: VMEditActivity, id: Int): EditText =
        screen.findViewById<EditCellEditText>(id).findViewById(R.id.edtEditText)

    private fun cellText(screen: VMEditActivity, id: Int) = cell(screen, id).text.toString()

    /**
     * Page 1 of the edit screen is cast to the attendees fragment.
     */
    private fun attendees(screen: VMEditActivity) = screen.getPageFragment(1) as AttendeesFragment

    private fun actionBarMenu(screen: Activity) =
        screen.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu

    private fun menuItem(screen: VMEditActivity, id: Int) = screen.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)

    /** Taps an action bar item, as shown. */
    private fun tap(screen: VMEditActivity, id: Int) {
        // Idling first lets the menu's visibility reflect the latest state before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("$id is not shown", menuItem(screen, id).isVisible)
        screen.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
        // Idling afterwards runs the action's work before the caller checks toasts, requests or
        // finishing.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
