/*
 * Checks what VirtualMeetingListPresenter shows when fed a fake REST server response and a
 * recording view. The presenter is built over the repository from MeetingDependencies, which setUp
 * clears. Its listener sets loaded when onMeetingsLoaded fires. RecordingView keeps the last
 * meetings, refreshing flag and error it received and reports a RESUMED lifecycle. One test
 * returns one meeting still to come and one long over, and expects only the first to be shown. The
 * other returns status 500 and expects the body's error title in the message, refreshing off and
 * no load callback.
 */
package com.welsanor.virtualmeeting.ui.list

import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.FakeRestServer
import testsupport.SignedInProfile
import unnamed.MeetingDependencies

/** Virtual meeting list: the presenter shows the on-going meetings the server lists, or the server's error. */
@RunWith(RobolectricTestRunner::class)
class VirtualMeetingListPresenterTest {

    private lateinit var app: Application
    /**
     * Both hold state per test instance, which JUnit creates anew for each test.
     */
    private val view = RecordingView()
    private var loaded = false

    @Before
    fun setUp() {
        app = SignedInProfile.alice()
        MeetingDependencies.INSTANCE.clearRepository()
    }

    /**
     * The repository is fetched when the presenter is built, after setUp has cleared it and the
     * test has installed its server.
     */
    private fun presenter() = VirtualMeetingListPresenter(app, MeetingDependencies.INSTANCE.getRepository(app), view,
        object : VirtualMeetingListPresenter.Listener {
            override fun onMeetingsLoaded() { loaded = true }
            override fun onMeetingSelected(meeting: VirtualMeeting) {}
            override fun onLoadingStarted() {}
        })

    @Test
    fun showsTheOnGoingMeetingsTheServerLists() {
        val server = FakeRestServer.install(app, 200, """{"meetings":[
            {"id":"m1","title":"Standup","starttime":"2099-01-01 10:00:00","stoptime":"2099-01-01 11:00:00","access_code":null,"type":"MY_EXTENSION"},
            {"id":"m2","title":"Old","starttime":"2001-01-01 10:00:00","stoptime":"2001-01-01 11:00:00","access_code":null,"type":"MY_EXTENSION"}]}""")

        presenter().loadVirtualMeetings(false)
        // Waits on the listener; the error test instead waits on view.error, since that path never
        // sets loaded.
        FakeRestServer.idleUntil { loaded }

        // view.error is the assertion message, so any error the presenter reported shows on
        // failure; m2 ended long ago and must be left out.
        assertEquals(view.error, listOf("m1"), view.shown?.map { it.meetingId })
        // The list is requested through the view/list path with a query string.
        assertTrue(server.urls.toString(), server.urls.any {
            it.startsWith("https://pbx.test/RESTful/index.php/get/virtualmeeting/virtualmeeting/view/list?") })
        // false, not null: the presenter must have called setRefreshing(false) at the end of
        // loading.
        assertEquals(false, view.refreshing)
    }

    @Test
    fun aServerErrorIsShownAndTheRefreshStops() {
        FakeRestServer.install(app, 500, """{"errors":{"title":"list unavailable"}}""")

        presenter().loadVirtualMeetings(false)
        FakeRestServer.idleUntil { view.error != null }

        // The shown message is a fixed prefix followed by errors.title from the response body.
        assertEquals("Network error: list unavailable", view.error)
        assertEquals(false, view.refreshing)
        assertFalse(loaded)
    }

    class RecordingView : VirtualMeetingListScreen {
        /**
         * createUnsafe skips LifecycleRegistry's main-thread checks; the state is set to RESUMED
         * once and never changes.
         */
        private val registry = LifecycleRegistry.createUnsafe(this).apply { currentState = Lifecycle.State.RESUMED }
        var shown: List<VirtualMeeting>? = null
        var refreshing: Boolean? = null
        var error: String? = null

        override fun getLifecycle(): Lifecycle = registry
        /**
         * Strings resolve against the Robolectric application's resources.
         */
        override fun getStringFormatted(resId: Int, vararg formatArgs: Any): String =
            org.robolectric.RuntimeEnvironment.getApplication().getString(resId, *formatArgs)
        override fun setPresenter(presenter: VirtualMeetingListView) {}
        override fun setRefreshing(refreshing: Boolean) { this.refreshing = refreshing }
        override fun setRefreshEnabled(refreshable: Boolean) {}
        override fun showNoResults(searchKey: String) {}
        /**
         * Copies the list, so the presenter changing its own list later cannot alter what was
         * recorded.
         */
        override fun showMeetings(meetings: List<VirtualMeeting>) { shown = ArrayList(meetings) }
        /**
         * An empty list records a clear, distinct from null, which means neither method was
         * called.
         */
        override fun clearMeetings() { shown = emptyList() }
        override fun showError(msg: CharSequence) { error = msg.toString() }
    }
}
