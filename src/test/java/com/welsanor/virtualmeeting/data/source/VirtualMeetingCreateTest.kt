/*
 * Calls the meeting repository's createVirtualMeeting from a coroutine on the main dispatcher,
 * with a fake REST server installed with a fixed status and body. The first test checks that the
 * returned meeting takes its id from the response body and the signed-in user's name, and that the
 * post URL was requested. The second checks that a meeting from createDefault() is rejected with
 * IllegalArgumentException and that no post URL is requested.
 */
package com.welsanor.virtualmeeting.data.source

import android.app.Application
import com.welsanor.virtualmeeting.data.model.Attendee
import com.welsanor.virtualmeeting.data.model.AttendeeRole
import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.FakeRestServer
import testsupport.SignedInProfile
import unnamed.MeetingDependencies

/** Creating a virtual meeting: posted as the signed-in user, answered with the server's id; no attendees, no request. */
@RunWith(RobolectricTestRunner::class)
class VirtualMeetingCreateTest {

    private lateinit var app: Application

    @Before
    fun setUp() {
        // Each test starts from the signed-in profile's application and a cleared repository; the
        // repository is only fetched inside the coroutine, after the test installs its fake
        // server.
        app = SignedInProfile.alice()
        MeetingDependencies.INSTANCE.clearRepository()
    }

    @Test
    fun aNewMeetingIsPostedAndGetsTheServersId() {
        val server = FakeRestServer.install(app, 200, """{"success":"true","id":"77"}""")
        val meeting = VirtualMeeting.createDefault().apply {
            title = "Planning"
            attendees = arrayListOf(Attendee(attendeeName = "Bob", attendeeEmail = "bob@pbx.test", attendeeRole = AttendeeRole.ATTENDEE))
        }
        // The coroutine writes one of these two, and the idle condition below waits for either.
        var created: VirtualMeeting? = null
        var failure: Throwable? = null

        // Dispatchers.Main runs on Robolectric's main looper, so the coroutine only progresses
        // while the test idles that looper.
        GlobalScope.launch(Dispatchers.Main) {
            try { created = MeetingDependencies.INSTANCE.getRepository(app).createVirtualMeeting(meeting) } catch (e: Throwable) { failure = e }
        }
        FakeRestServer.idleUntil { created != null || failure != null }

        // The failure's text is the assertion message, so a thrown exception shows in the report
        // instead of a bare null mismatch; the id 77 from the body must become meetingId.
        assertEquals(failure?.toString(), "77", created?.meetingId)
        assertEquals("alice", created?.username)
        // The message lists every URL the fake server saw, to show what was requested instead.
        assertTrue(server.urls.toString(), server.urls.contains("https://pbx.test/RESTful/index.php/post/virtualmeeting/virtualmeeting/"))
    }

    @Test
    fun aMeetingWithoutAttendeesIsRefusedBeforeAnyRequest() {
        val server = FakeRestServer.install(app, 200, """{"success":"true","id":"77"}""")
        var failure: Throwable? = null

        GlobalScope.launch(Dispatchers.Main) {
            try { MeetingDependencies.INSTANCE.getRepository(app).createVirtualMeeting(VirtualMeeting.createDefault()) } catch (e: Throwable) { failure = e }
        }
        // Only the failure is awaited, because a successful create here would leave the wait
        // unmet.
        FakeRestServer.idleUntil { failure != null }

        assertTrue(failure.toString(), failure is IllegalArgumentException)
        // none() checks every recorded URL, so any request to the post path at all fails the test.
        assertTrue(server.urls.toString(), server.urls.none { it.contains("post/virtualmeeting") })
    }
}
