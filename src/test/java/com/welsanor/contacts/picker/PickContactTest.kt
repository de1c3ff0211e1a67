/*
 * Runs the contact picker end to end under Robolectric from two asking screens: the speed-dial
 * list and the conference invite dialog. Each test signs in through the login screen against a
 * REST backend, drives the asking screen until it starts MainActivity, and passes that started
 * intent to pick. pick builds MainActivity from the intent, taps the contact's row and returns the
 * result intent that the picker finishes with. The test then delivers that intent to the asking
 * screen with receiveResult, using the picker's own result code, and waits until the asking screen
 * shows the effect: a new speed-dial row or a filled number field.
 */
package com.welsanor.contacts.picker

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.call.parking.SpeedDialActivity
import com.welsanor.contacts.refactor.main.ContactsFragmentTest
import com.welsanor.frsipacute.activities.MainActivity
import com.welsanor.frsipacute.meet.me.details.ConferenceDetailsActivity
import com.welsanor.meetMe.conference.details.FrsipConferenceDetailsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.FragmentsAvailable
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import standin.RestBackend
import testsupport.SignIn
import testsupport.TestFrsipAcuteApplication
import unnamed.ContactPicker
import welsanor.com.root.R

/**
 * Picking a contact through the main screen, which the asking screen opens with the picker's title: a
 * tap on a contact hands its name and number back instead of opening its card. Picked for a speed
 * dial the number becomes the user's speed dial on the server; picked for a conference it fills the
 * invite's number.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestFrsipAcuteApplication::class)
class PickContactTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own backend, which
     * tearDown closes.
     */
    private val backend = RestBackend()

    @After
    fun tearDown() {
        // Clears the sign-in state shared between tests, then stops the backend that this state
        // talks to.
        SignIn.tearDown()
        backend.close()
    }

    @Test
    fun aPickedContactBecomesASpeedDial() {
        // Signs in as user 201 and returns the main screen that the login leads to.
        val main = SignIn.throughLoginScreen(backend, "201", "4711")
        // The dialer tab is found by its index in the main screen's tab list, not by a fixed
        // position.
        main.tabLayout.getTabAt(main.tabs.indexOf(FragmentsAvailable.DIALER))!!.select()
        // The speed-dial view appears only after the tab's fragment has been laid out, so the
        // click waits for it.
        SignIn.idleUntil { main.findViewById<View>(R.id.flSpeedDial) != null }
        main.findViewById<View>(R.id.flSpeedDial).performClick()
        // nextStarted gives the intent that the main screen started; building the activity from
        // that intent gives the speed-dial screen its real extras.
        val speedDials = Robolectric.buildActivity(SpeedDialActivity::class.java,
            SignIn.nextStarted(main, SpeedDialActivity::class.java)).setup().get()
        // Add opens a choice dialog, and the next line clicks its item at position 1, which starts
        // the contact picker.
        speedDials.findViewById<View>(R.id.add).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it, 1, 1) }

        // This intent carries the picker title that pick checks against the header.
        val asked = SignIn.nextStarted(speedDials, MainActivity::class.java)
        val picked = pick(asked, "Carol")
        // The name extra holds the full name, not only the first name that pick matched on.
        assertEquals("Carol Clark", picked.getStringExtra(ContactPicker.getExtraName()))
        // The speed-dial screen receives the result as if the picker had returned to it, with the
        // same result code the picker set.
        shadowOf(speedDials).receiveResult(asked, ContactPicker.getResultNumberSelected(), picked)

        val list = speedDials.findViewById<RecyclerView>(R.id.speed_dial_list)
        // Beside the global "Reception" entry.
        SignIn.idleUntil { list.adapter?.itemCount == 2 }
        // The upload goes to the speed-dial path of user 201, the user who signed in; the whole
        // list of received paths serves as the failure message.
        assertTrue(backend.received.toString(), backend.received.any { it.endsWith("put/phonebook/speeddial/201") })
        assertEquals(2, list.adapter!!.itemCount)
    }

    @Test
    fun aPickedContactFillsTheConferenceInvite() {
        val main = SignIn.throughLoginScreen(backend, "201", "4711")
        // The details screen is built directly from an intent that carries conference number 8000;
        // it is not reached by navigating.
        val details = Robolectric.buildActivity(ConferenceDetailsActivity::class.java,
            Intent(main, ConferenceDetailsActivity::class.java)
                .putExtra(FrsipConferenceDetailsActivity.CONFERENCE_NUMBER, "8000")).setup().get()
        // Opening the invite shows a DialogFragment, so the wait looks for one among the support
        // fragments.
        details.openInviteParticipant()
        SignIn.idleUntil { details.supportFragmentManager.fragments.any { it is DialogFragment } }
        val invite = details.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().first()
        // The contacts button on the invite dialog starts the picker.
        invite.dialog!!.findViewById<View>(R.id.flContacts).performClick()

        val asked = SignIn.nextStarted(details, MainActivity::class.java)
        shadowOf(details).receiveResult(asked, ContactPicker.getResultNumberSelected(), pick(asked, "Carol"))
        // 203 is the number that pick has already asserted for the picked contact.
        SignIn.idleUntil { invite.dialog!!.findViewById<EditText>(R.id.edtNumber).text.toString() == "203" }
        assertEquals("203", invite.dialog!!.findViewById<EditText>(R.id.edtNumber).text.toString())
    }

    /** Opens the main screen as asked, taps the contact on its contacts list and returns the result it finishes with. */
    private fun pick(asked: Intent, firstName: String): Intent {
        // The picker is built from the asking intent so that it sees the title extra.
        val picker = Robolectric.buildActivity(MainActivity::class.java, asked).setup().get()
        // The header shows the title the asking screen put in the intent, which shows that the
        // main screen opened as a picker.
        assertEquals(asked.getStringExtra(ContactPicker.getExtraTitle()),
            picker.findViewById<android.widget.TextView>(R.id.mainHeaderText).text.toString())
        val list = picker.findViewById<RecyclerView>(R.id.recyclerView)
        // Six is the full phonebook the backend serves; the lookup below needs the whole list
        // loaded.
        SignIn.idleUntil { ContactsFragmentTest.names(list).size == 6 }
        val position = ContactsFragmentTest.names(list).indexOf(firstName)
        // RecyclerView binds only the rows near the visible range, so the list is scrolled first
        // and the test waits for the holder.
        list.scrollToPosition(position)
        SignIn.idleUntil { list.findViewHolderForAdapterPosition(position) != null }
        // The tap goes to the same row layout that opens a card when browsing; here it finishes
        // the activity with a result.
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.layoutParent).performClick()
        SignIn.idleUntil { picker.isFinishing }
        assertTrue(picker.isFinishing)
        // This is the same result code that both asking screens receive in the tests above.
        assertEquals(ContactPicker.getResultNumberSelected(), shadowOf(picker).resultCode)
        val result = shadowOf(picker).resultIntent
        assertEquals("203", result.getStringExtra(ContactPicker.getExtraNumber()))
        return result
    }
}
