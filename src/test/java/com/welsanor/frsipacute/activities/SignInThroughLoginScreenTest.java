package com.welsanor.frsipacute.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.FragmentsAvailable;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.RestBackend;
import testsupport.SignIn;
import testsupport.TestFrsipAcuteApplication;
import unnamed.AppUtils;
import com.welsanor.frsiplibrary.profile.Profile;

/** The app's start: launcher, login screen, the stand-in's user signs in and lands on the main screen with its tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrsipAcuteApplication.class)
public class SignInThroughLoginScreenTest {
    private RestBackend backend;

    @After
    public void tearDown() {
        SignIn.tearDown();
        backend.close();
    }

    @Test
    public void signsInFromTheLauncherAndShowsTheMainTabs() throws Exception {
        backend = new RestBackend();

        MainActivity main = SignIn.throughLoginScreen(backend, "201", "4711");

        assertTrue(AppUtils.isLoggedIn(main));
        assertEquals("Alice Adams", Profile.getFullName(main));
        assertTrue(backend.tokens.containsValue(backend.users.get("201")));
        assertEquals(FragmentsAvailable.SETTINGS, main.tabLayout.getTabAt(main.tabLayout.getTabCount() - 1).getTag());
    }
}
