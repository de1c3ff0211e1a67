/*
 * Inserts four call logs into the shared HistoryRepository: three for the signed-in account and
 * one for another. It then observes HistoryViewModel's callLogs while switching filter modes. Mode
 * 0 shows the account's three calls ordered by their time value, newest first, and mode 1 only its
 * missed call. Each check polls the observed list, running the main looper, until it reaches the
 * expected size.
 */
package com.welsanor.history.v2.viewmodel

import android.app.Application
import com.welsanor.history.v2.data.source.HistoryRepository
import com.welsanor.history.v2.model.CallLog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import testsupport.AndroidKeyStoreForTests

/** Call history: the signed-in account's calls, newest first, and the missed-calls filter. */
@RunWith(RobolectricTestRunner::class)
class HistoryViewModelTest {

    @Before
    fun setUp() {
        AndroidKeyStoreForTests.install()
    }

    @Test
    fun listsTheAccountsCallsNewestFirstAndFiltersMissedCalls() {
        val app = RuntimeEnvironment.getApplication() as Application
        val repository = HistoryRepository.getInstance(app)
        val me = CallLog.getAccountId(app)
        // runBlocking waits for each suspending insert, so all four rows exist before the view
        // model is built.
        runBlocking {
            repository.insertLog(CallLog("a", me, "Incoming", 1_000, 30, "Ann", "201", false))
            repository.insertLog(CallLog("b", me, "Missed", 3_000, 0, "Bob", "202", false))
            repository.insertLog(CallLog("c", "someone@else", "Missed", 4_000, 0, "Cy", "203", false))
            repository.insertLog(CallLog("d", me, "Outgoing", 2_000, 12, "Dee", "204", true))
        }
        val viewModel = HistoryViewModel(app, repository)
        var shown: List<CallLog> = emptyList()
        viewModel.callLogs.observeForever { shown = it }

        viewModel.applyFilterMode(0)
        idleUntil { shown.size == 3 }
        // Times 3000, 2000 and 1000 give b, d, a; c is left out although its 4000 is the newest,
        // because its account differs.
        assertEquals(listOf("b", "d", "a"), shown.map { it.id })

        viewModel.applyFilterMode(1)
        idleUntil { shown.size == 1 }
        // Mode 1 keeps only b, the account's Missed call; c is Missed too but belongs to
        // someone@else.
        assertEquals(listOf("b"), shown.map { it.id })
    }

    /**
     * Gives up after 5 s of real time even if done never holds; the assertion that follows then
     * reports the failure.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!done() && System.currentTimeMillis() < end) {
            // Runs posted main-thread work such as LiveData deliveries; the sleep gives background
            // database work time between rounds.
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }
}
