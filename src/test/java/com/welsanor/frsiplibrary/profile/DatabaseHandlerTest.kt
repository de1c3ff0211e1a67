/*
 * Checks saved login profiles in DatabaseHandler. A profile saved with remembering on keeps an
 * encrypted PIN that DataCipher decrypts back to the original, and one saved with it off keeps no
 * encrypted PIN. A database written at version 1, with the PIN in plain text, is opened by the
 * handler and its PIN must still decrypt to the same value. The test keystore is installed before
 * each test so the cipher has keys to work with.
 */
package com.welsanor.frsiplibrary.profile

import com.welsanor.frsiplibrary.utilities.crypto.DataCipher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.database.sqlite.SQLiteDatabase
import org.robolectric.RuntimeEnvironment
import testsupport.AndroidKeyStoreForTests
import testsupport.SignIn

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
        // A database name of its own keeps this test apart from the upgrade test's file.
        val profiles = DatabaseHandler(context, "profiles-test")

        profiles.saveProfile(LoginCredentials("pbx.test", "201", "1234"), true)
        profiles.saveProfile(LoginCredentials("pbx.test", "202", "5678"), false)

        val remembered = profiles.getProfile("pbx.test", "201")!!
        // The plain pin field comes back empty; the PIN survives only in encrypted form.
        assertEquals("", remembered.pin)
        assertEquals("1234", remembered.decryptPassword(DataCipher.factory.get(context)))
        assertNull(profiles.getProfile("pbx.test", "202")!!.encryptedPin)
        // Both profiles are listed, and the assertion expects 201 before 202.
        assertEquals(listOf("201", "202"), profiles.getAllProfiles().map { it.extension })
    }

    @Test
    fun aPinSavedByTheFirstVersionIsKeptWhenTheDatabaseIsUpgraded() {
        val context = RuntimeEnvironment.getApplication()
        // The profiles table as the first version of the app wrote it: the pin in plain text.
        val file = context.getDatabasePath("profiles-v1").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).apply {
            execSQL("CREATE TABLE profiles (id INTEGER PRIMARY KEY, server TEXT, extension TEXT, pin TEXT)")
            execSQL("INSERT INTO profiles (server, extension, pin) VALUES (?, ?, ?)", arrayOf("pbx.test", "201", "1234"))
            // Marking the file as version 1 is what sets it apart from a database the handler
            // created itself.
            version = 1
            close()
        }

        val profiles = DatabaseHandler(context, "profiles-v1")
        // The migrated row is polled for rather than read at once, so work the handler does after
        // opening has time to finish.
        SignIn.idleUntil { profiles.getProfile("pbx.test", "201") != null }

        val migrated = profiles.getProfile("pbx.test", "201")!!
        assertEquals("1234", migrated.decryptPassword(DataCipher.factory.get(context)))
    }
}
