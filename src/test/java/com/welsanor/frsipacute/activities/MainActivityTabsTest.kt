/*
 * Signs in through the login screen against a RestBackend, then selects every tab of
 * MainActivity's tabLayout and inspects the fragment in R.id.fragmentContainer. The expected map's
 * entry order doubles as the expected tab order, because mapOf keeps insertion order and its key
 * list is compared to the tab tags. Each selection is followed by idling the main looper, which
 * applies the fragment change before the container is read.
 */
package com.welsanor.frsipacute.activities

import android.os.Looper
import com.welsanor.contacts.refactor.main.ContactsFragment
import com.welsanor.messaging.v2.conversation.list.ConversationListFragment
import com.welsanor.settings.v2.SettingsFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.FragmentsAvailable
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import standin.RestBackend
import testsupport.SignIn
import testsupport.TestFrsipAcuteApplication
import unnamed.AlarmHistoryFragment
import unnamed.AppDialerFragment
import unnamed.HistoryFragment
import unnamed.ScheduleFragment
import welsanor.com.root.R

/** The main screen's tabs, signed in through the login screen: each tab, when selected, shows its own screen in the content area. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestFrsipAcuteApplication::class)
class MainActivityTabsTest {

    /**
     * A new test instance, and so a new backend, is made for each test method; tearDown closes it.
     */
    private val backend = RestBackend()

    /**
     * Runs after each test, failed ones included, so neither the sign-in state nor the backend
     * reaches the next test.
     */
    @After
    fun tearDown() {
        SignIn.tearDown()
        backend.close()
    }

    @Test
    fun eachTabShowsItsOwnScreen() {
        // A device has a playable notification tone (the schedule screen shows its title).
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        // Signs in as user 201 with password 4711 and returns the MainActivity that results.
        val main = SignIn.throughLoginScreen(backend, "201", "4711")
        val expected = mapOf(
            FragmentsAvailable.CONVERSATIONS to ConversationListFragment::class.java,
            FragmentsAvailable.HISTORY to HistoryFragment::class.java,
            FragmentsAvailable.DIALER to AppDialerFragment::class.java,
            FragmentsAvailable.CONTACTS to ContactsFragment::class.java,
            FragmentsAvailable.ALARM_HISTORY to AlarmHistoryFragment::class.java,
            FragmentsAvailable.SCHEDULE to ScheduleFragment::class.java,
            FragmentsAvailable.SETTINGS to SettingsFragment::class.java
        )
        // This compares lists, so it checks the tab order as well as the set of tabs: seven tags,
        // from CONVERSATIONS to SETTINGS.
        assertEquals(expected.keys.toList(), (0 until main.tabLayout.tabCount).map { main.tabLayout.getTabAt(it)!!.tag })

        // Going from the last tab to the first means each select() moves away from the tab that
        // was just checked.
        for (index in (0 until main.tabLayout.tabCount).reversed()) {
            val tab = main.tabLayout.getTabAt(index)!!
            tab.select()
            // Selecting a tab only queues work on the main looper; idling it lets the content area
            // change before it is read.
            shadowOf(Looper.getMainLooper()).idle()

            val shown = main.supportFragmentManager.findFragmentById(R.id.fragmentContainer)
            // getValue cannot miss here, because the earlier assertion already matched every tag
            // to a key of the map.
            assertTrue("${tab.tag} shows $shown", expected.getValue(tab.tag as FragmentsAvailable).isInstance(shown))
            // Being added is not enough: the fragment must be resumed and have its view.
            assertTrue("${tab.tag} is not resumed with its view", shown!!.isResumed && shown.view != null)
            // The activity's currentFragment must follow the selected tab as well as the
            // container.
            assertEquals(tab.tag, main.currentFragment)
        }
    }
}
