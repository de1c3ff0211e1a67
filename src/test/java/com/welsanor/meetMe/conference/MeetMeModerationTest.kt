/*
 * Signs 201 in, waits for the backend to hold an event connection for 201, then opens the meet-me
 * rooms from the dialer tab. It opens the first room's details and performs moderator actions in
 * turn: tap to mute, long press and kick, lock, invite 203, and change the admin and user pins.
 * Each step waits, advancing main-looper time, until the screen reflects the change, then checks
 * the list rows or what the backend recorded. The conference repository is cleared after each
 * test, along with the sign-in and the backend.
 */
package com.welsanor.meetMe.conference

import android.content.DialogInterface
import android.os.Looper
import java.time.Duration
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsipacute.activities.MainActivity
import com.welsanor.frsipacute.meet.me.ConferenceActivity
import com.welsanor.frsipacute.meet.me.details.ConferenceDetailsActivity
import com.welsanor.meetMe.R
import com.welsanor.meetMe.data.source.ConferenceRepository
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
import standin.RestBackend
import testsupport.SignIn
import testsupport.TestFrsipAcuteApplication
import unnamed.ConferenceParticipantsPresenter

/**
 * Signed in, from the dialer's meet-me tile: the rooms and a room's participants as the server
 * lists them; a participant muted, one kicked, the room locked, a number invited and the pins
 * changed, each shown as the server's meet-me events report it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestFrsipAcuteApplication::class)
class MeetMeModerationTest {

    private val backend = RestBackend()

    @After
    fun tearDown() {
        // The repository is a shared instance and would otherwise carry rooms into the next test.
        ConferenceRepository.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).clear()
        SignIn.tearDown()
        backend.close()
    }

    @Test
    fun aModeratorMutesKicksLocksInvitesAndChangesThePins() {
        val main: MainActivity = SignIn.throughLoginScreen(backend, "201", "4711")
        // Waits for the app's event connection, so the meet-me events the backend sends later
        // reach it.
        SignIn.idleUntil { backend.events.connections("201") > 0 }
        (0 until main.tabLayout.tabCount).map { main.tabLayout.getTabAt(it)!! }
            .single { it.tag == FragmentsAvailable.DIALER }.select()
        // Runs the tab switch so the dialer and its meet-me tile are in place.
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<View>(welsanor.com.root.R.id.flMeetMe).performClick()
        val rooms = Robolectric.buildActivity(ConferenceActivity::class.java,
            SignIn.nextStarted(main, ConferenceActivity::class.java)).setup().get()
        val roomList = rooms.findViewById<RecyclerView>(R.id.rvConference)
        // The backend lists two rooms, each labelled as number, " - ", name.
        SignIn.idleUntil { roomList.adapter?.itemCount == 2 }
        assertEquals(listOf("8000 - Team room", "8001 - Board room"), texts(roomList, android.R.id.text1))

        roomList.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val room = Robolectric.buildActivity(ConferenceDetailsActivity::class.java,
            SignIn.nextStarted(rooms, ConferenceDetailsActivity::class.java)).setup().get()
        val people = room.findViewById<RecyclerView>(R.id.rvParticipants)
        SignIn.idleUntil { people.adapter?.itemCount == 2 }
        assertEquals(setOf("Bob Brown", "Carol Clark"), texts(people, android.R.id.text1).toSet())

        // A tap mutes a participant; a long press selects one for the contextual kick.
        row(people, "Bob Brown").performClick()
        // A mute shows only once the server's events report it, so time passes until the row's
        // detail ends in muted.
        whileTimePasses { details(people, "Bob Brown").endsWith("muted") }
        // The detail line joins extension, role and state with middle dots.
        assertEquals("202 · User · muted", details(people, "Bob Brown"))
        row(people, "Carol Clark").performLongClick()
        (room.actionPresenter as ConferenceParticipantsPresenter).actionMode!!.menu.performIdentifierAction(R.id.action_kick, 0)
        // The kick is done when the list shrinks from two rows to one.
        whileTimePasses { people.adapter?.itemCount == 1 }
        assertEquals(listOf("Bob Brown"), texts(people, android.R.id.text1))

        room.findViewById<View>(R.id.llLock).performClick()
        whileTimePasses { room.conference?.isLocked() == true }
        // The lock must also reach the backend, which records it for room 8000 as on.
        assertEquals("on", backend.events.room("8000")["-"]!!["lock"])

        room.findViewById<View>(R.id.llInvite).performClick()
        // The dialog is found by its fragment's class name, so renaming that class breaks this
        // lookup.
        val invite = dialog(room, "InviteParticipant")
        invite.findViewById<EditText>(R.id.edtNumber)!!.setText("203")
        invite.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The invite brings the list back to two rows, and the expected names are the original
        // two.
        whileTimePasses { people.adapter?.itemCount == 2 }
        assertEquals(setOf("Bob Brown", "Carol Clark"), texts(people, android.R.id.text1).toSet())

        room.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_change_password, 0)
        val pins = dialog(room, "ChangePassword")
        // Admin and user pins, each typed as new and confirm with matching values.
        for ((field, pin) in listOf(R.id.edtAdminNewPassword to "9911", R.id.edtAdminConfirmPassword to "9911",
                R.id.edtUserNewPassword to "1199", R.id.edtUserConfirmPassword to "1199")) {
            pins.findViewById<EditText>(field)!!.setText(pin)
        }
        pins.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The pins are checked only as far as the POST to room 8000's password path reaching the
        // backend.
        SignIn.idleUntil { backend.received.contains("POST /RESTful/index.php/put/conference/conference/room/8000/password") }
        // The list of received requests is the failure message, showing what did arrive.
        assertTrue(backend.received.toString(), backend.received.contains("POST /RESTful/index.php/put/conference/conference/room/8000/password"))
    }

    /** Until done holds (10 s at most): the server's events come in, and the screens' throttled updates fall due. */
    private fun whileTimePasses(done: () -> Boolean) {
        // A 10 s cap in real time; each round advances the main looper by 50 ms.
        val end = System.currentTimeMillis() + 10_000
        // A list being swapped for its update has no rows for a moment.
        while (!runCatching(done).getOrDefault(false) && System.currentTimeMillis() < end) {
            // Moving the looper clock forward lets throttled and delayed updates run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    private fun dialog(screen: ConferenceDetailsActivity, name: String): AlertDialog {
        // Runs pending work so the dialog fragment has been added.
        shadowOf(Looper.getMainLooper()).idle()
        // single fails if no dialog fragment matches the name, on its class or superclass, or if
        // more than one does.
        val fragment = screen.supportFragmentManager.fragments.filterIsInstance<DialogFragment>()
            .single { it.javaClass.simpleName.contains(name) || it.javaClass.superclass.simpleName.contains(name) }
        return fragment.dialog as AlertDialog
    }

    private fun texts(list: RecyclerView, id: Int): List<String> {
        // Binds pending changes first; a row without a view holder would fail the !! below.
        shadowOf(Looper.getMainLooper()).idle()
        return (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(id).text.toString()
        }
    }

    /**
     * Fails unless exactly one row shows this name.
     */
    private fun row(list: RecyclerView, name: String): View =
        (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
            .single { it.findViewById<TextView>(android.R.id.text1).text.toString() == name }

    private fun details(list: RecyclerView, name: String) =
        row(list, name).findViewById<TextView>(android.R.id.text2).text.toString()
}
