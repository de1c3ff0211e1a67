/*
 * Abstract foreground service that keeps an event dispatcher connection open for as long as it
 * runs. onCreate posts an ongoing notification and promotes the service to the foreground with it,
 * then builds an EventDispatcherManager, connects it with the NetworkManager token and hands it to
 * the subclass hook. dispatcherManager holds that connection until onDestroy disconnects it and
 * clears it.
 */
package com.welsanor.frsiplibrary.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.welsanor.frsiplibrary.R
import unnamed.EventDispatcherManager
import unnamed.Logger2
import unnamed.NetworkManager
import kotlin.collections.emptyList
import androidx.core.app.NotificationCompat

abstract class FrsipNotificationService : Service() {
    companion object {
        /**
         * One id is used for both notify and startForeground, so the posted notification is the
         * one the foreground service owns.
         */
        const val FOREGROUND_ID = 4
    }

    protected var dispatcherManager: EventDispatcherManager? = null
    protected lateinit var notificationManager: NotificationManager

    protected abstract fun onEventManagerConnected(eventDispatcherManager: EventDispatcherManager)

    /**
     * The channel is created before building because on API 26 and later a notification needs an
     * existing channel id; the built notification is returned so onCreate can pass it to
     * startForeground.
     */
    protected fun showForegroundNotification(): Notification {
        createNotificationChannel()
        val appName = getString(R.string.app_name)
        val mBuilder = NotificationCompat.Builder(this, "notification_service_channel").setContentTitle(appName)
            .setContentText(getString(R.string.local_push_running, appName))
            .setSmallIcon(R.drawable.ic_stat_notification_icon_good)
            .setOngoing(true)
            .setWhen(System.currentTimeMillis())
        val notification = mBuilder.build()

        notificationManager.notify(FOREGROUND_ID, notification)
        return notification
    }

    protected fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Notification Service Channel"
            val importance: Int = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("notification_service_channel", name, importance)
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Returning null rejects binding, so the service only runs when started.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    protected fun releaseEventManager() {
        // Clearing the field after disconnect makes repeated calls do nothing.
        dispatcherManager?.let {
            it.disconnect()
            dispatcherManager = null
        }
    }

    override fun onCreate() {
        super.onCreate()
        try {
            // notificationManager is lateinit and must be set here, before
            // showForegroundNotification reads it; any exception in this block is only logged.
            notificationManager = (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    FOREGROUND_ID, showForegroundNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST
                )
            } else {
                startForeground(FOREGROUND_ID, showForegroundNotification())
            }

            val tag = javaClass.simpleName
            // onEventManagerConnected runs right after connect() returns, on the same manager
            // stored in dispatcherManager.
            EventDispatcherManager(this, tag).apply {
                dispatcherManager = this
                connect(NetworkManager.getInstance(this@FrsipNotificationService).getToken(), emptyList())
                onEventManagerConnected(this)
            }
        } catch (e: Exception) {
            Logger2.error(e.message.toString())
            e.printStackTrace()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        releaseEventManager()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return super.onStartCommand(intent, flags, startId)
    }
}
