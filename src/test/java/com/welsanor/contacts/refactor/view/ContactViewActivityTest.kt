/*
 * Opens contact cards from the contacts tab after signing in against a REST backend and drives
 * them: call, chat, mail and favorite on a colleague's card, then edit and delete on the user's
 * own card. Calls go through the SIP core, so the test runs the services the app has started, and
 * tearDown resets LinphoneManager's static state before clearing the sign-in. Server-side effects
 * are read back through a fresh ContactsRepository inside runBlocking, so the assertions check
 * what the backend holds rather than what the screen shows.
 */
package com.welsanor.contacts.refactor.view

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.call.CallManager
import com.welsanor.call.LinphoneManager
import com.welsanor.contacts.refactor.data.source.ContactsRepository
import com.welsanor.contacts.refactor.edit.ContactEditorActivity
import com.welsanor.contacts.refactor.main.ContactsFragmentTest
import com.welsanor.frsipacute.activities.MainActivity
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.network.retro.Result
import com.welsanor.messaging.v2.message.list.MessageListActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.RootService
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import standin.RestBackend
import testsupport.SignIn
import testsupport.TestFrsipAcuteApplication
import testsupport.Xmpp
import welsanor.com.root.R

/**
 * The contact card, opened from the contacts tab: a colleague's card calls, chats, mails and marks the
 * colleague favorite on the server; the user's own contact is edited and deleted from its card.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestFrsipAcuteApplication::class)
class ContactViewActivityTest {
    private val backend = RestBackend()
    /**
     * The application is read once per test instance and is used to build the repositories for the
     * server reads.
     */
    private val app = RuntimeEnvironment.getApplication() as FrsipApplication

    @After
    fun tearDown() {
        // LinphoneManager's statics are reset so that the next test starts without a core, a
        // destroyed flag or listeners left over from this one.
        LinphoneManager.destroyInstance()
        LinphoneManager.instance = null
        LinphoneManager.destroyed = false
        LinphoneManager.listeners.clear()
        SignIn.tearDown()
        backend.close()
    }

    @Test
    fun aColleaguesCardCallsChatsMailsAndMarksFavorite() {
        val main = SignIn.throughLoginScreen(backend, "201", "4711")
        // The colleague's card hides the edit button; the user's own card shows it.
        val card = openCard(main, "Bob")
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.phoneNumberLayout).visibility)
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.emailLayout).visibility)
        assertEquals(View.GONE, card.findViewById<View>(R.id.editFab).visibility)

        // The system runs the service the app started after sign-in: it starts the SIP engine.
        Xmpp.runStartedServices(RootService::class.java)
        // The engine service has already run at this point, so the core exists when the call is
        // placed.
        card.findViewById<View>(R.id.callButton).performClick()
        // On mobile data the app asks once whether calls may use it.
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The server is told of the call, then the call service the app starts places it.
        SignIn.idleUntil {
            // The call service runs inside the poll, so it runs on whichever turn it has been
            // started by.
            Xmpp.runStartedServices(CallManager.getInstance().callServiceClass)
            LinphoneManager.getCore().calls.isNotEmpty()
        }
        // The remote user part is the colleague's number, 202.
        assertEquals("202", LinphoneManager.getCore().calls[0].remoteAddress.username)

        card.findViewById<View>(R.id.chatButton).performClick()
        // Chat opens the message list for the same 202 that the call used.
        assertEquals("202", SignIn.nextStarted(card, MessageListActivity::class.java).getStringExtra("other_id"))
        card.findViewById<View>(R.id.emailLayout).performClick()
        // Mail starts an ACTION_VIEW with a mailto URI built from the card's address.
        val mail = shadowOf(card).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, mail.action)
        assertEquals("mailto:bob@example.test", mail.dataString)

        // The favorite is checked by reading it back from the server, not from the card.
        shadowOf(card).clickMenuItem(R.id.menuFavorite)
        SignIn.idleUntil { favorites().contains("Bob") }
        assertEquals(listOf("Bob"), favorites())
    }

    @Test
    fun theUsersOwnContactIsEditedAndDeletedFromItsCard() {
        val main = SignIn.throughLoginScreen(backend, "201", "4711")
        // The user's own contact, which has id 6 on the server.
        val card = openCard(main, "Frank")
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.editFab).visibility)

        card.findViewById<View>(R.id.editFab).performClick()
        val editor = Robolectric.buildActivity(ContactEditorActivity::class.java,
            SignIn.nextStarted(card, ContactEditorActivity::class.java)).setup().get()
        val location = editor.findViewById<EditText>(R.id.locationEditText)
        // The editor fills its fields after it starts, so the edit waits for the stored location
        // to appear.
        SignIn.idleUntil { location.text.toString() == "Yokohama" }
        location.setText("Kawasaki")
        // Done saves and finishes the editor; the server's copy then holds the new location and
        // keeps the last name the form left unchanged.
        shadowOf(editor).clickMenuItem(R.id.menuDone)
        SignIn.idleUntil { editor.isFinishing }
        assertTrue(editor.isFinishing)
        assertEquals("Kawasaki", serverCopy("6")!!.location)
        assertEquals("Fischer", serverCopy("6")!!.lastName)

        // Delete asks for confirmation, and the positive button confirms it.
        shadowOf(card).clickMenuItem(R.id.menuDelete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        SignIn.idleUntil { card.isFinishing }
        assertTrue(card.isFinishing)
        // Once the contact is deleted the read does not succeed, so serverCopy returns null.
        assertEquals(null, serverCopy("6"))
    }

    /** Taps the contact's row on the contacts tab and opens the card it starts. */
    private fun openCard(main: MainActivity, firstName: String): ContactViewActivity {
        val list = ContactsFragmentTest.openContacts(main)
        SignIn.idleUntil { ContactsFragmentTest.names(list).size == 6 }
        // This is the same row lookup as ContactsFragmentTest.row, followed by a tap on the row
        // layout, which starts the card.
        val position = ContactsFragmentTest.names(list).indexOf(firstName)
        list.scrollToPosition(position)
        SignIn.idleUntil { list.findViewHolderForAdapterPosition(position) != null }
        val row: RecyclerView.ViewHolder = list.findViewHolderForAdapterPosition(position)!!
        row.itemView.findViewById<View>(R.id.layoutParent).performClick()
        val card = Robolectric.buildActivity(ContactViewActivity::class.java,
            SignIn.nextStarted(main, ContactViewActivity::class.java)).setup().get()
        // The name view starts with the first name once the card has loaded its contact.
        SignIn.idleUntil { card.findViewById<android.widget.TextView>(R.id.nameTextView).text.startsWith(firstName) }
        return card
    }

    /** The user's favorites as the server holds them, read with the app's own request. */
    private fun favorites(): List<String> = runBlocking {
        // A new repository instance reads the favorites, and a null list is read as empty.
        ContactsRepository.createInstance(app, app).getFavoriteList().data.orEmpty().map { it.firstName }
    }

    /** The phonebook entry as the server holds it, read with the app's own request, or null. */
    private fun serverCopy(id: String) = runBlocking {
        val result = ContactsRepository.createInstance(app, app).getContact(id, true)
        // Any status other than SUCCESS gives null, including the failed read after a delete.
        if (result.status == Result.Status.SUCCESS) result.data else null
    }
}
