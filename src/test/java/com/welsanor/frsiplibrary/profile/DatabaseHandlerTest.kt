package com.welsanor.frsiplibrary.profile

import com.welsanor.frsiplibrary.utilities.crypto.DataCipher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testsupport.AndroidKeyStoreForTests

/** Saved login profiles: a remembered PIN is stored encrypted and comes back; a forgotten one is not stored. */
@RunWith(RobolectricTestRunner::class)
class DatabaseHandlerTest {

    @Before
    fun setUp() {
        AndroidKeyStoreForTests.install()
    }

    @Test
    fun remembersAnEncryptedPinOnlyWhenAsked() {
        val context = RuntimeEnvironment.getApplication()
        val profiles = DatabaseHandler(context, "profiles-test")

        profiles.saveProfile(LoginCredentials("pbx.test", "201", "1234"), true)
        profiles.saveProfile(LoginCredentials("pbx.test", "202", "5678"), false)

        val remembered = profiles.getProfile("pbx.test", "201")!!
        assertEquals("", remembered.pin)
        assertEquals("1234", remembered.decryptPassword(DataCipher.factory.get(context)))
        assertNull(profiles.getProfile("pbx.test", "202")!!.encryptedPin)
        assertEquals(listOf("201", "202"), profiles.getAllProfiles().map { it.extension })
    }
}
