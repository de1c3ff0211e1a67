/*
 * Signs in, writes two phonebook contacts straight into the contacts database for the signed-in
 * user's address, then builds VirtualMeetingContactSearchActivity directly. The test waits for the
 * contacts to be listed, types a query into the toolbar's SearchView, waits for one row and clicks
 * it. The screen must finish with RESULT_OK and return the picked contact as a BaseContact
 * parcelable under "bundle_contact_parcelable". tearDown destroys the database instance, then
 * releases sign-in state and the backend.
 */
package com.welsanor.virtualmeeting.ui.attendeesearch

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.contacts.refactor.data.source.local.ContactsDatabase
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.virtualmeeting.R
import com.welsanor.virtualmeeting.data.contacts.BaseContact
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.RestBackend
import testsupport.SignIn
import testsupport.TestFrsipAcuteApplication
import unnamed.PhonebookContact

/**
 * Signed in, with the user's contacts in the app's contacts database: the attendee search lists
 * them, narrows them to what the user types and hands the picked one back. (Nothing in the app
 * opens this screen; the test opens it as a caller would.)
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestFrsipAcuteApplication::class)
class VirtualMeetingContactSearchTest {

    private val backend = RestBackend()

    @After
    fun tearDown() {
        ContactsDatabase.destroyInstance()
        SignIn.tearDown()
        backend.close()
    }

    @Test
    fun theUsersContactsAreSearchedAndTheOnePickedIsReturned() {
        SignIn.throughLoginScreen(backend, "201", "4711")
        val app = RuntimeEnvironment.getApplication()
        // The contacts as the directory sync stores them.
        val contacts = ContactsDatabase.getDatabase(app, Profile.getUserAddress(app)).contactDao()
        // runBlocking makes both inserts complete before the search screen is built.
        runBlocking {
            contacts.insert(contact("9001", "Dana", "Dorsey", "204", "dana@example.test"))
            contacts.insert(contact("9002", "Erik", "Evans", "205", "erik@example.test"))
        }

        val search = Robolectric.buildActivity(VirtualMeetingContactSearchActivity::class.java).setup().get()
        val rows = search.findViewById<RecyclerView>(R.id.recyclerView)
        // Waits for at least the two inserted contacts to be adapted before the screen is used.
        SignIn.idleUntil { (rows.adapter?.itemCount ?: 0) >= 2 }
        assertEquals(search.getString(R.string.vm_select_a_contact), search.supportActionBar?.title)

        val query = search.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search)
        query.expandActionView()
        (query.actionView as SearchView).setQuery("dors", false)
        // The query matches only one of the two inserted contacts, so the filtered list settles at
        // one row.
        SignIn.idleUntil { rows.adapter?.itemCount == 1 }
        // Idling once more lays out the filtered row, so the view holder for position 0 exists.
        shadowOf(Looper.getMainLooper()).idle()
        val row = rows.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Dana Dorsey", row.findViewById<TextView>(R.id.attendeeName).text.toString())

        row.performClick()
        // The result is read right after the click, so the row click must set it without further
        // idling.
        assertEquals(Activity.RESULT_OK, shadowOf(search).resultCode)
        val picked = shadowOf(search).resultIntent.getParcelableExtra<BaseContact>("bundle_contact_parcelable")!!
        // Name, number and email must match the inserted row's full name, phone number and email.
        assertEquals(listOf("Dana Dorsey", "204", "dana@example.test"), listOf(picked.fullName, picked.phoneNumber, picked.email))
    }

    /**
     * The full name is the first and last name joined by one space, the form the row and the
     * result are checked against.
     */
    private fun contact(id: String, first: String, last: String, number: String, email: String) = PhonebookContact().apply {
        setContactId(id)
        setFirstName(first)
        setLastName(last)
        setFullName("$first $last")
        setPhoneNumber(number)
        setEmail(email)
    }
}
