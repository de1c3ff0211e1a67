/*
 * Tests ContactEditorViewModel with a real ContactsRepository that talks to a loopback HTTPS
 * server. setUp marks the server certificate's serial number as accepted in the default
 * preferences, points the profile at the server's address, clears the Retrofit client and then
 * builds the repository and the view model. Each test types into the view model's TextWatcher
 * validators and calls saveContact, then checks the LiveData values it publishes and the requests
 * the server recorded. tearDown drops the Retrofit client and the NetworkManager singleton so that
 * the next test builds them again.
 */
package com.welsanor.contacts.refactor.edit

import com.welsanor.contacts.R
import com.welsanor.contacts.refactor.data.source.ContactsRepository
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.profile.Profile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import testsupport.LoopbackHttpsServer
import testsupport.TestFrsipAcuteApplication
import unnamed.PhonebookContact
import unnamed.NetworkManager
import unnamed.RetrofitClient

/** Contacts job: saving a new corporate contact from the editor posts its fields to the server and stores the server's copy; a form without a name is not sent. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestFrsipAcuteApplication::class)
class ContactEditorViewModelTest {

    /**
     * All four are rebuilt by setUp before each test.
     */
    private lateinit var app: FrsipApplication
    private lateinit var server: LoopbackHttpsServer
    private lateinit var repository: ContactsRepository
    private lateinit var viewModel: ContactEditorViewModel

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication() as FrsipApplication
        // A new server for each test; its address and its certificate feed the profile and the
        // preferences below.
        server = LoopbackHttpsServer()
        // The server's certificate, accepted once by the user (what CertificateTrustManager stores).
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean(server.certificate.serialNumber.toString(), true).apply()
        Profile.setUsername(app, "alice")
        Profile.setAddress(app, server.address())
        // This runs after the profile points at this server and before the repository is created;
        // tearDown calls it again.
        RetrofitClient.clear()
        repository = ContactsRepository.createInstance(app, app)
        viewModel = ContactEditorViewModel(repository)
        // Applied before any typing, with both other arguments null.
        viewModel.applyMode(0, null, null)
    }

    @After
    fun tearDown() {
        RetrofitClient.clear()
        // The request queue is stopped and the singleton is set to null, so the next test starts
        // without this test's queue.
        NetworkManager.instance?.requestQueue?.stop()
        NetworkManager.instance = null
        server.close()
    }

    @Test
    fun aNewContactIsPostedAndTheServersCopyStored() {
        // The reply is queued before the save; it carries the server's copy with id c-9, which is
        // read back from the repository at the end.
        server.answer(200, """{"contact":{"id":"c-9","firstname":"Alice","phone_number":"+85221234567","department":"Sales"}}""")
        // The text goes into the validators as well as into the contact object that is passed to
        // saveContact.
        type(viewModel.getFirstNameValidator(), "Alice")
        type(viewModel.getPhoneNumberValidator(), "+85221234567")

        viewModel.saveContact(PhonebookContact(firstName = "Alice", phoneNumber = "+85221234567", department = "Sales"))
        // The wait stops on success or on a message, so a failure shows up in the message
        // assertion rather than as a longer wait.
        idleUntil { viewModel.getSaveSuccessEvent().value != null || viewModel.getMessage().value != null }

        assertEquals(app.getString(R.string.message_add_contact_success), viewModel.getMessage().value)
        val sent = server.requests[0]
        assertEquals("POST", sent.method)
        // The path puts the app's appUrl string resource between the post prefix and phonebook.
        assertEquals("/RESTful/index.php/post/${app.getString(R.string.appUrl)}/phonebook/", sent.path)
        // The body is form-encoded, so each pair is split at its first = and the value is
        // URL-decoded: %2B85221234567 decodes to +85221234567, while a raw + would decode to a
        // space.
        val fields = sent.body.split("&").associate { it.substringBefore("=") to java.net.URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        assertEquals("Alice", fields["firstname"])
        assertEquals("+85221234567", fields["phone_number"])
        assertEquals("Sales", fields["department"])
        // The contact is looked up by the id the server assigned, which shows that the reply body
        // is what gets stored.
        assertEquals("Alice", repository.getContactById("c-9")!!.firstName)
    }

    @Test
    fun aFormWithoutANameIsNotSent() {
        // Only the phone is typed, so the first name stays empty.
        type(viewModel.getPhoneNumberValidator(), "+85221234567")

        viewModel.saveContact(PhonebookContact(phoneNumber = "+85221234567"))
        // A single idle is enough here because nothing is awaited from the server.
        ShadowLooper.idleMainLooper()

        assertEquals(app.getString(R.string.please_enter_name), viewModel.getNameError().value)
        assertTrue(viewModel.getRequiredEvent().value!!.getContentIfNotHandled()!!)
        assertNull(viewModel.getSaveSuccessEvent().value)
        // The empty request list shows that the name check stops the save before any request is
        // sent.
        assertTrue(server.requests.isEmpty())
    }

    /**
     * Calls onTextChanged directly with start 0, before 0 and count equal to the text length, as
     * if the whole text had been inserted at once; the watcher's other callbacks are not called.
     */
    private fun type(watcher: android.text.TextWatcher, text: String) = watcher.onTextChanged(text, 0, 0, text.length)

    private fun idleUntil(done: () -> Boolean) {
        // Five seconds of wall time; after that the loop exits and the caller's assertions report
        // whatever state has been reached.
        val end = System.currentTimeMillis() + 5_000
        while (!done() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            // A 20 ms sleep between idles gives work running off the main looper time to post its
            // results.
            Thread.sleep(20)
        }
    }
}
