/*
 * Starts SplashActivity under Robolectric in three sign-in states and checks which activity it
 * starts next. With no stored token it goes to LoginActivity and finishes. With a token set
 * through NetworkManager before the splash is built, it goes to MainActivity, which is then built
 * from that intent to check its tabs. With SignedInApplication, the token is stored before the
 * application's own onCreate, as after a restart, and FrsipAcuteService is created to check that a
 * Linphone core exists. The WorkManager delegate that SignedInApplication installs is cleared
 * after every test.
 */
package com.welsanor.frsipacute.activities

import android.provider.Settings
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.welsanor.call.LinphoneManager
import com.welsanor.frsipacute.login.LoginActivity
import com.welsanor.frsipacute.services.FrsipAcuteService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import testsupport.TestFrsipAcuteApplication
import org.linphone.FragmentsAvailable
import unnamed.NetworkManager

/** The app's start: the application comes up, and the launcher sends a user who is not signed in to the login screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestFrsipAcuteApplication::class)
class SplashActivityTest {

    @Test
    fun launcherOpensTheLoginScreenWhenNotSignedIn() {
        // setup() runs the whole create-to-resume lifecycle, so any hand-off the splash makes on
        // start is already recorded.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        val next = shadowOf(splash).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // The splash finishes itself once it has handed off.
        assertTrue(splash.isFinishing)
    }

    @Test
    fun aSignedInUserLandsOnTheMainScreenWithItsTabs() {
        // The only thing that makes this user signed in is a token stored before the splash is
        // built; no backend is used.
        NetworkManager(RuntimeEnvironment.getApplication()).setToken("token-1")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // MainActivity is built from the exact intent the splash started, so whatever it carries
        // reaches the main screen.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val tabs = (0 until main.tabLayout.tabCount).map { main.tabLayout.getTabAt(it)!!.tag }
        assertTrue(tabs.contains(FragmentsAvailable.CONTACTS))
        // Only the presence of CONTACTS and SETTINGS in the last position are checked here, not
        // the whole tab list.
        assertEquals(FragmentsAvailable.SETTINGS, tabs.last())
    }

    /** The app restarted after a sign-in: the application is created with the token already stored. */
    @Test
    @Config(application = SignedInApplication::class)
    fun aStartWhileSignedInOpensTheMainScreenAndItsService() {
        // The application has already stored the token in its onCreate, so nothing is set up in
        // the test body.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        Robolectric.buildActivity(MainActivity::class.java, next).setup()
        // The service is only created, not started with an intent; creation alone must leave
        // LinphoneManager with a core.
        val service = Robolectric.buildService(FrsipAcuteService::class.java).create().get()
        assertNotNull(LinphoneManager.getCoreSafely())
        // onDestroy is called on the instance directly, which lets the service release what its
        // creation set up before the next test.
        service.onDestroy()
    }

    @After
    fun tearDown() {
        // The WorkManager delegate is static, so without clearing it, the instance built for one
        // test's application would outlive that test.
        WorkManagerImpl.setDelegate(null)
    }

    /**
     * A test application that is already signed in when it starts.
     */
    class SignedInApplication : TestFrsipAcuteApplication() {
        /**
         * The token and ANDROID_ID are written before super.onCreate, so the application's own
         * start already sees a signed-in device.
         */
        override fun onCreate() {
            NetworkManager(this).setToken("token-1")
            Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d6e7f")
            // Robolectric does not run the manifest's androidx.startup provider, which starts WorkManager on a device.
            val work = Configuration.Builder().build()
            // WorkManager is built on this application with a default configuration and installed
            // as the delegate before super.onCreate, so it is already in place when the
            // application starts.
            WorkManagerImpl.setDelegate(WorkManagerImpl(this, work, WorkManagerTaskExecutor(work.taskExecutor), true))
            super.onCreate()
        }
    }
}
