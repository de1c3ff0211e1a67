/*
 * Keeps an app token refreshed through a WorkManager periodic job that runs once every 24 hours
 * while the device has a network connection. The companion schedules or cancels that job by tag
 * and mirrors its state in a boolean in the default shared preferences.
 * scheduleRefreshTokenIfNeeded reads that boolean to avoid enqueuing the job again. Each run calls
 * AppTokenRefresher and blocks its worker thread on a latch until RefreshResultListener records
 * the outcome, then reports success or asks WorkManager to retry.
 */
package com.welsanor.frsiplibrary.jobservices

import android.content.Context
import androidx.preference.PreferenceManager
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.welsanor.frsiplibrary.network.AppTokenRefresher
import com.welsanor.frsiplibrary.network.FrsipRequest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import unnamed.Logger2

class RefreshTokenWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    companion object {
        /**
         * The same string serves as the WorkManager tag and as the preference key, so cancelling
         * by tag and clearing the flag always act on the same name.
         */
        private const val tokenRefreshKey = "com.welsanor.frsiplibrary.jobservices.RefreshTokenWorker.KEY"

        @JvmStatic
        fun scheduleRefreshToken(context: Context) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // The request is not enqueued as unique work, so every call adds another 24-hour
            // periodic request alongside any already queued.
            val request = PeriodicWorkRequest.Builder(RefreshTokenWorker::class.java, 24L, TimeUnit.HOURS)
                .setConstraints(constraints)
                .addTag(tokenRefreshKey)
                .build()

            WorkManager.getInstance(context).enqueue(request)
            // The flag is written only after enqueue, and apply stores it asynchronously.
            preferences.edit().putBoolean(tokenRefreshKey, true).apply()

            Logger2.debug("RefreshTokenWorker scheduled")
        }

        @JvmStatic
        fun cancelRefreshToken(context: Context) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // Removes every request carrying the tag, including any extra ones left by repeated
            // scheduling.
            WorkManager.getInstance(context).cancelAllWorkByTag(tokenRefreshKey)
            preferences.edit().putBoolean(tokenRefreshKey, false).apply()

            Logger2.debug("RefreshTokenWorker canceled")
        }

        @JvmStatic
        fun scheduleRefreshTokenIfNeeded(context: Context) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // Defaults to false, so a fresh install or cleared preferences leads to scheduling.
            // The decision rests on this flag alone, not on WorkManager's own queue.
            val isScheduled = preferences.getBoolean(tokenRefreshKey, false)

            if (!isScheduled) {
                Logger2.debug("Not schedule. scheduling again")
                scheduleRefreshToken(context)
            } else {
                Logger2.debug("Already scheduled. doing nothing")
            }
        }
    }

    override fun doWork(): Result {
        Logger2.debug("refreshing token")

        val latch = CountDownLatch(1)
        // A mutable holder shared with the callback. The callback writes the outcome and doWork
        // reads it after the latch opens. It starts as true.
        val success = Ref.BooleanRef()
        success.element = true
        // A refused token (401) signs the user out: the application is the app's TokenExpiredListener.
        AppTokenRefresher.refreshAppToken(applicationContext,
            applicationContext as FrsipRequest.FrsipRequestErrorListener.TokenExpiredListener,
            RefreshResultListener(success, latch))

        // Blocks until the refresh callback reports its outcome
        latch.await()
        Logger2.debug("success = ${success.element}")

        // retry makes WorkManager run the job again under its backoff policy, while success waits
        // for the next 24-hour period.
        return if (success.element) Result.success() else Result.retry()
    }

    class RefreshResultListener(
        private val ref: Ref.BooleanRef,
        private val latch: CountDownLatch
    ) : AppTokenRefresher.RefreshCallback {
        /**
         * Each callback sets the flag before counting down, so the value is already in place when
         * await returns in doWork.
         */
        override fun onSuccess() {
            Logger2.debug("refresh token success. rescheduling")
            ref.element = true
            latch.countDown()
        }

        override fun onError(error: String?) {
            Logger2.debug("refresh token failed. rescheduling")
            // The error text is dropped; only the false outcome reaches doWork.
            ref.element = false
            latch.countDown()
        }
    }

    override fun onStopped() {
        super.onStopped()
        Logger2.debug("Job finished")
    }
}
