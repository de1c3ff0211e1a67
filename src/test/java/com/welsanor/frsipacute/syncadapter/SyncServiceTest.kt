/*
 * Signs in through the login screen against the REST backend. It then checks that the account
 * manager holds the app's account, with automatic sync on and at least one sync requested for the
 * contacts authority. Next it finds the sync adapter service the way the system does, by the
 * SyncAdapter action and its metadata, binds it, and runs one sync directly. The phonebook
 * requests the backend received are counted before and after that sync. Sign-in state and the
 * backend are torn down after each test.
 */
package com.welsanor.frsipacute.syncadapter

import android.accounts.Account
import android.accounts.AccountManager
import android.content.AbstractThreadedSyncAdapter
import android.content.ContentResolver
import android.content.Intent
import android.content.SyncResult
import android.content.pm.PackageManager
import android.os.Bundle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowContentResolver
import standin.RestBackend
import testsupport.SignIn
import testsupport.TestFrsipAcuteApplication
import welsanor.com.root.R

/**
 * Phone contacts sync: signing in adds the app's account and asks for a contacts sync under it; the
 * sync adapter the system finds through the manifest fetches the phonebook from the server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestFrsipAcuteApplication::class)
class SyncServiceTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own backend and
     * closes it in tearDown.
     */
    private val backend = RestBackend()

    @After
    fun tearDown() {
        SignIn.tearDown()
        backend.close()
    }

    @Test
    fun signingInAddsTheAccountAndItsSyncFetchesThePhonebook() {
        SignIn.throughLoginScreen(backend, "201", "4711")
        val app = RuntimeEnvironment.getApplication()
        val account = Account(app.getString(R.string.app_name), app.getString(R.string.account_type))
        val authority = app.getString(R.string.sync_content_authority)
        assertTrue(AccountManager.get(app).getAccountsByType(account.type).contains(account))
        assertTrue(ContentResolver.getSyncAutomatically(account, authority))
        // Any positive count passes; the test needs only that sign-in asked for at least one sync,
        // not how many.
        assertTrue(ShadowContentResolver.getStatus(account, authority).syncRequests > 0)

        // The system's part: the sync adapter service and its description from the manifest, bound and run.
        val intent = Intent("android.content.SyncAdapter").setPackage(app.packageName)
        // single() fails if the package declares no service for the SyncAdapter action or more
        // than one, so a second adapter in the manifest breaks this line.
        val found = app.packageManager.queryIntentServices(intent, PackageManager.GET_META_DATA).single().serviceInfo
        assertEquals(SyncService::class.java.name, found.name)
        assertEquals(R.xml.syncadapter, found.metaData.getInt("android.content.SyncAdapter"))
        val binder = Robolectric.buildService(SyncService::class.java, intent).create().get().onBind(intent)
        // The binder from onBind holds a reference to its enclosing adapter; that field is read
        // reflectively so onPerformSync can be called without the system's sync manager.
        val adapter = binder.javaClass.getDeclaredField("this$0").apply { isAccessible = true }
            .get(binder) as AbstractThreadedSyncAdapter
        // A lambda so the same count can be taken before and after the sync; it matches any
        // recorded request ending in the phonebook path.
        val fetched = { backend.received.count { it.endsWith("v2/get/frsipacute/phonebook") } }
        // Sign-in may already have fetched the phonebook, so the count is a baseline rather than
        // expected to be zero.
        val before = fetched()
        val result = SyncResult()
        adapter.onPerformSync(account, Bundle(), authority, null, result)

        // Exactly one more fetch: the single onPerformSync call requests the phonebook once.
        assertEquals(before + 1, fetched())
        assertEquals(6L, result.stats.numEntries)
    }
}
