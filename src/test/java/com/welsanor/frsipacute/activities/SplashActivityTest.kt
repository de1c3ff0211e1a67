package com.welsanor.frsipacute.activities

import com.welsanor.frsipacute.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import testsupport.TestFrsipAcuteApplication
import org.linphone.FragmentsAvailable
import unnamed.NetworkManager2

/** The app's start: the application comes up, and the launcher sends a user who is not signed in to the login screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestFrsipAcuteApplication::class)
class SplashActivityTest {

    @Test
    fun launcherOpensTheLoginScreenWhenNotSignedIn() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        val next = shadowOf(splash).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun aSignedInUserLandsOnTheMainScreenWithItsTabs() {
        NetworkManager2(RuntimeEnvironment.getApplication()).setToken("token-1")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val tabs = (0 until main.tabLayout.tabCount).map { main.tabLayout.getTabAt(it)!!.tag }
        assertTrue(tabs.contains(FragmentsAvailable.CONTACTS))
        assertEquals(FragmentsAvailable.SETTINGS, tabs.last())
    }
}
