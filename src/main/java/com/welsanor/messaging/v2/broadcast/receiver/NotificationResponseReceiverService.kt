/*
 * Handles replies typed into message notifications by queuing work on a private background handler
 * thread. onStartCommand cancels the source notification and creates the conversation when the
 * intent has no conversation uid. It then queues a 10-second timeout, connect and disconnect or
 * stop requests, and the reply send, each carrying a copy of the intent extras. ServiceHandler
 * sends the reply over XMPP, joining the group first for group chats flagged as FCM. On timeout it
 * posts a failed notification and stores the message as failed if the send is still pending, and
 * stopping clears every queued message before stopping the service.
 */
package com.welsanor.messaging.v2.broadcast.receiver

import android.app.ActivityManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.welsanor.messaging.R
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.model.MessageState
import com.welsanor.messaging.util.XmppConnectionUtils
import com.welsanor.messaging.v2.data.Group
import com.welsanor.messaging.v2.data.User
import com.welsanor.messaging.v2.data.source.MessageRepository
import com.welsanor.messaging.v2.jobs.JoinGroup
import com.welsanor.messaging.v2.xmpp.XmppMessageUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.runOnUiThread
import unnamed.BitmapDecoder
import unnamed.Logger2
import unnamed.MessageNotificationManager

@Suppress("DEPRECATION")
class NotificationResponseReceiverService : Service() {

    /**
     * Message codes for ServiceHandler; the handler dispatches on these values, so each must stay
     * distinct.
     */
    companion object {
        private const val SEND_REPLY = 2
        private const val ON_DISCONNECT = 3
        private const val ON_STOP_SERVICE = 4
        private const val ON_TIME_OUT = 5
        private const val CONNECT = 1
    }

    /**
     * Created in onCreate, which Android runs before any onStartCommand, so the lateinit handler
     * is ready when replies arrive.
     */
    private lateinit var serviceHandler: ServiceHandler

    @Volatile
    private lateinit var handlerThread: HandlerThread

    /**
     * Keeps at most one queued message per code, so repeated replies do not stack connect,
     * disconnect or stop requests.
     */
    fun sendDelayedMessageIfAbsent(what: Int, delayMillis: Long = 0) {
        if (!serviceHandler.hasMessages(what)) {
            serviceHandler.sendEmptyMessageDelayed(what, delayMillis)
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        Logger2.log("Notification service created")
        // A dedicated looper thread means handleMessage runs off the main thread, while
        // onStartCommand itself runs on the main thread.
        handlerThread = HandlerThread("NotificationResponseReceiverService[ReplyThread]")
        handlerThread.start()
        val looper = handlerThread.looper
        serviceHandler = ServiceHandler(looper, this)
    }

    override fun onDestroy() {
        Logger2.log("Stop NotificationResponseReceiverService")
        // quit ends the looper without running queued messages, so any pending timeout or send
        // request is dropped on destroy.
        handlerThread.interrupt()
        handlerThread.quit()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger2.log("Start handling reply message on %s", Thread.currentThread().name)

        if (intent != null) {
            // Missing sender or server extras fall back to empty strings rather than null, so the
            // cancel call and the later handler work always get non-null values.
            val chatJID = intent.getStringExtra("com.welsanor.messages.msg.notification.sender.id") ?: ""
            val server = intent.getStringExtra("com.welsanor.messages.msg.notification.server.name") ?: ""
            MessageNotificationManager.cancelNotification(applicationContext, chatJID, server)

            // This is a nullable Long: when the intent has no extras it is null rather than 0L,
            // and that case takes the else branch below.
            val conversationUid =
                intent.extras?.getLong("com.welsanor.messages.msg.notification.conversation.uid", 0L)

            if (conversationUid == 0L) {
                // Repository inserts run on the Default dispatcher because they must not block the
                // main thread; queuing resumes on Main once the conversation exists.
                CoroutineScope(Dispatchers.Default + Job()).launch {

                    val repository = MessageRepository.getInstance(this@NotificationResponseReceiverService)
                    val isMUC = intent.extras?.getBoolean("isMUC", false) ?: false
                    val conversation = if (!isMUC) {
                        val user = User(chatJID, server)
                        val storedUser = repository.insertUser(user)
                        repository.findOrCreateConversation(null, storedUser)
                    } else {
                        val group = repository.insertGroup(Group(chatJID, server))
                        repository.findOrCreateConversation(group, null)
                    }


                    withContext(Dispatchers.Main) {
                        // Must run before intent.extras is read below, because each read returns a
                        // fresh copy of the extras, and the copies need the new uid for storing
                        // messages.
                        intent.putExtra("com.welsanor.messages.msg.notification.conversation.uid", conversation.uid)
                        // obj ends up as the stanza id string, which the ON_TIME_OUT branch casts
                        // to String to look up the pending send.
                        val onTimeOutMessage = Message().also {
                            it.what = ON_TIME_OUT
                            it.data = intent.extras
                            it.obj = intent.extras?.getLong("com.welsanor.messages.msg.notification.conversation.uid", 0L)
                            it.obj = intent.getStringExtra("com.welsanor.messages.msg.notification.stanza.id")
                        }
                        serviceHandler.sendMessageDelayed(onTimeOutMessage, 10_000L)

                        // An absent flag counts as non-FCM here, so only ON_STOP_SERVICE is queued
                        // and the connection is left open.
                        val isFCM = intent.getBooleanExtra("isFCM", false)
                        //Connect or disconnect based on source
                        if (isFCM && !serviceHandler.hasMessages(CONNECT)) {
                            // With zero delay, CONNECT, ON_DISCONNECT and then SEND_REPLY run in
                            // queue order. ON_DISCONNECT therefore sees SEND_REPLY still queued
                            // and re-queues itself 6 seconds later, so the disconnect waits until
                            // the reply has gone out.
                            sendDelayedMessageIfAbsent(CONNECT)
                        }
                        if (isFCM && !serviceHandler.hasMessages(ON_DISCONNECT)) {
                            sendDelayedMessageIfAbsent(ON_DISCONNECT)
                        }
                        if (!isFCM) {
                            sendDelayedMessageIfAbsent(ON_STOP_SERVICE)
                        }

                        val sendReplyMessage = Message().also {
                            it.data = intent.extras
                            it.what = SEND_REPLY
                            it.obj = intent.getStringExtra("com.welsanor.messages.msg.notification.stanza.id")
                        }
                        serviceHandler.sendMessage(sendReplyMessage)
                    }
                }

            } else {
                // Same queuing as the coroutine branch, but the conversation uid is already in the
                // extras, so no repository lookup is needed.
                val onTimeOutMessage = Message().also {
                    it.what = ON_TIME_OUT
                    it.data = intent.extras
                    it.obj = intent.extras?.getLong("com.welsanor.messages.msg.notification.conversation.uid", 0L)
                    it.obj = intent.getStringExtra("com.welsanor.messages.msg.notification.stanza.id")
                }
                serviceHandler.sendMessageDelayed(onTimeOutMessage, 10_000L)

                val isFCM = intent.getBooleanExtra("isFCM", false)
                //Connect or disconnect based on source
                if (isFCM && !serviceHandler.hasMessages(CONNECT)) {
                    sendDelayedMessageIfAbsent(CONNECT)
                }
                if (isFCM && !serviceHandler.hasMessages(ON_DISCONNECT)) {
                    sendDelayedMessageIfAbsent(ON_DISCONNECT)
                }
                if (!isFCM) {
                    sendDelayedMessageIfAbsent(ON_STOP_SERVICE)
                }

                val sendReplyMessage = Message().also {
                    it.data = intent.extras
                    it.what = SEND_REPLY
                    it.obj = intent.getStringExtra("com.welsanor.messages.msg.notification.stanza.id")
                }
                serviceHandler.sendMessage(sendReplyMessage)
            }
        }
        // On a sticky restart Android passes a null intent, which the check above skips, so
        // nothing is queued.
        return START_STICKY
    }

    /**
     * Runs every service message on the looper given in onCreate; the context it holds is the
     * service itself.
     */
    class ServiceHandler(looper: Looper, private val context: Context) : Handler(looper) {

        private val job = Job()
        /**
         * Repository and XMPP work is launched here so handleMessage returns quickly and the
         * looper keeps processing codes.
         */
        private val scope = CoroutineScope(Dispatchers.Default + job)

        private fun computeNotificationId(chatJID: String, server: String): Int {
            val userXMPPDest = "$chatJID@$server"
            return userXMPPDest.hashCode()
        }

        /**
         * @return whether the app is in the foreground.
         */
        private fun isAppInForeground(): Boolean {
            var foreground = false
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
            if (activityManager != null) {
                val runningAppProcessInfo = activityManager.runningAppProcesses
                if (runningAppProcessInfo != null) {
                    // Only the first entry of the process list is checked; a smaller importance
                    // value means more important, so values at or below foreground count as
                    // foreground.
                    if (runningAppProcessInfo[0].importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        foreground = true
                    }
                }
            } else {
                Logger2.log("ActivityManager is null.")
            }
            return foreground
        }

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                ON_TIME_OUT -> {
                    Logger2.log("ON_TIME_OUT get called")
                    // onStartCommand always sets the stanza id as obj for this code.
                    val stanzaId = msg.obj as String
                    val data = msg.data
                    handleTimeout(stanzaId, data)
                }
                CONNECT -> {
                    Logger2.log("CONNECT get called")
                    XmppConnectionUtils.getInstance(context).connect()
                }
                ON_DISCONNECT -> {
                    Logger2.log("ON_DISCONNECT get called")
                    handleDisconnect(ON_DISCONNECT)
                }
                SEND_REPLY -> {
                    Logger2.log("SEND_REPLY get called")
                    replyMessage(context, msg.data)
                }
                ON_STOP_SERVICE -> {
                    Logger2.log("ON_STOP_SERVICE get called")
                    handleDisconnect(ON_STOP_SERVICE)
                }
            }
        }

        private fun handleDisconnect(which: Int) {
            // Stopping waits while a reply is still queued or the XMPP layer still holds
            // unacknowledged messages.
            if (!hasMessages(SEND_REPLY) && !XmppConnectionUtils.getInstance(context).pendingMessages.hasPending()) {
                // The connection is closed only for ON_DISCONNECT requests and only when no
                // activity is in the foreground, so an open app keeps its connection.
                if (!isAppInForeground() && which == ON_DISCONNECT) {
                    Logger2.log("Try close xmpp connection")
                    XmppConnectionUtils.getInstance(context).disconnect()
                }
                stopServiceSelf()
            } else {
                Logger2.log("There is remaining messages, check again in 1 sec")
                // The retry is queued under the same code, so a retried stop still leaves the
                // connection open.
                sendEmptyMessageDelayed(which, 6_000L)
            }
        }

        /**
         * Runs 10 seconds after each reply is queued, whether or not that send succeeded.
         */
        private fun handleTimeout(stanzaId: String, data: Bundle) {
            Logger2.log("Message %s time out", stanzaId)
            val pendingMessages = XmppConnectionUtils.getInstance(context).pendingMessages
            // A stored user input for this stanza id means the send has not been acknowledged, so
            // it is treated as failed.
            if (pendingMessages.getUserInput(stanzaId) != null) {

                val userInput = pendingMessages.getUserInput(stanzaId)
                // The toast, notification and failed-message store are posted to the main thread,
                // while the stop check below runs right away on the handler thread.
                context.applicationContext.runOnUiThread {
                    Toast.makeText(context, "Failed sending $userInput", Toast.LENGTH_LONG).show()
                    val isMUC = data.getBoolean("isMUC", false)
                    val chatJID = data.getString("com.welsanor.messages.msg.notification.sender.id") ?: ""
                    val replyText = data.getCharSequence("key_text_reply")
                    val server = data.getString("com.welsanor.messages.msg.notification.server.name") ?: ""
                    val senderName = data.getString("com.welsanor.messages.msg.notification.sender.name") ?: ""
                    val groupNotificationChannelId =
                        data.getString("com.welsanor.messages.msg.notification.channel.id") ?: ""

                    val bitmap =
                        BitmapDecoder.decodeSampledBitmap(context.resources, R.drawable.ic_launcher, 200, 200)
                    val failedNotification = NotificationCompat.Builder(context, groupNotificationChannelId)
                        .setSmallIcon(Messaging.getInstance().application.defaultNotificationId)
                        .setLargeIcon(bitmap)
                        .setContentTitle("Failed sending \"$userInput\"")
                        .setAutoCancel(false)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setContentText(senderName)
                        .build()

                    NotificationManagerCompat.from(context)
                    val notificationManager = NotificationManagerCompat.from(context)
                    // Reusing the conversation's notification id makes the failure notice replace
                    // the original message notification.
                    val notificationId = computeNotificationId(chatJID, server)
                    notificationManager.cancel(computeNotificationId(chatJID, server))
                    notificationManager.notify(notificationId, failedNotification)

                    // The message record is rewritten with the failed state so the conversation
                    // shows the send failure.
                    storeFailedMessage(context, data)
                }

            }
            // Only the last outstanding timeout disconnects and stops. For example, with two
            // replies 3 seconds apart, the first timeout sees the second still queued and leaves
            // the service running.
            if (!hasMessages(ON_TIME_OUT)) {
                XmppConnectionUtils.getInstance(context).disconnect()
                stopServiceSelf()
            }
        }

        private fun stopServiceSelf() {
            // Clearing every queued code, including delayed disconnect retries and the other
            // timeouts, keeps stale work from running after stopService.
            removeCallbacksAndMessages(null)
            val stopServiceIntent = Intent(context, NotificationResponseReceiverService::class.java)
            context.stopService(stopServiceIntent)
        }

        private fun storeFailedMessage(context: Context, data: Bundle) {
            val stanzaId = data.getString("com.welsanor.messages.msg.notification.stanza.id") ?: ""
            val chatJID = data.getString("com.welsanor.messages.msg.notification.sender.id") ?: ""
            val server = data.getString("com.welsanor.messages.msg.notification.server.name")
            val isMUC = data.getBoolean("isMUC", false)
            val sqliteTimeStamp = data.getLong("com.welsanor.messages.msg.notification.time")
            val conversationUid = data.getLong("com.welsanor.messages.msg.notification.conversation.uid", 0L)
            Logger2.log("here is storeFailedMessage: " + conversationUid)
            val reply = data.getCharSequence("key_text_reply")
            // The sender is the current user's uid, and the last argument is true when chatJID
            // equals "sms", ignoring case.
            val failedMessage = com.welsanor.messaging.v2.data.Message(
                stanzaId, conversationUid, sqliteTimeStamp, reply.toString(), "",
                Messaging.getCurrentUser(context).uid, chatJID.equals("sms", true)
            )
            failedMessage.state = MessageState.Failed.value
            scope.launch {
                MessageRepository.getInstance(context).updateMessage(failedMessage)
            }
        }

        /**
         * Send the message
         */
        fun replyMessage(context: Context, data: Bundle) {
            // The missing-flag default is true here, unlike onStartCommand, which treats a missing
            // flag as false.
            val isFCM = data.getBoolean("isFCM", true)

            val userInput = data.getCharSequence("key_text_reply")
            // Without reply text nothing is sent, but the queued timeout still fires and may stop
            // the service.
            userInput?.let { reply ->

                val chatJID = data.getString("com.welsanor.messages.msg.notification.sender.id") ?: ""
                val server = data.getString("com.welsanor.messages.msg.notification.server.name") ?: ""
                val isMUC: Boolean = data.getBoolean("isMUC", false)
                val conversationUid =
                    data.getLong("com.welsanor.messages.msg.notification.conversation.uid", 0L)

                // For FCM group chats the group is stored and joined first, and the message is
                // sent only from the join completion callback.
                if (isMUC && isFCM) {
                    scope.launch {
                        val repository = MessageRepository.getInstance(context)
                        val group = repository.insertGroup(Group(chatJID, server))
                        withContext(Dispatchers.Main) {
                            JoinGroup.execute(context, group, object : JoinGroup.JoinCallback {
                                override fun onComplete() {
                                    // The same extras and uid captured before the join are passed
                                    // on, so the send uses the values from the original intent.
                                    sendMessage(context, data, isFCM, reply, conversationUid)
                                }
                            })
                        }
                    }
                } else {
                    sendMessage(context, data, isFCM, reply, conversationUid)
                }
            }
        }

        /**
         * Hands the text to the XMPP layer asynchronously and, for non-FCM replies, stores it in
         * the repository under the given conversation uid.
         */
        fun sendMessage(
            context: Context, data: Bundle, isFCM: Boolean, reply: CharSequence?,
            conversationUid: Long
        ) {
            val stanzaId = data.getString("com.welsanor.messages.msg.notification.stanza.id") ?: ""
            val chatJID = data.getString("com.welsanor.messages.msg.notification.sender.id") ?: ""
            val server = data.getString("com.welsanor.messages.msg.notification.server.name") ?: ""
            val isMUC: Boolean = data.getBoolean("isMUC", false)
            //TODO: get destination ip
            val destip = ""

            val sqliteTimeStamp = data.getLong("com.welsanor.messages.msg.notification.time")
            // The send is launched and this method returns at once; a missing acknowledgment is
            // detected later by handleTimeout.
            scope.launch {
                XmppMessageUtils.getInstance(context)
                    .sendTextMessage(chatJID, stanzaId, server, reply.toString(), isMUC, destip)
            }

            // Only non-FCM replies are stored here; FCM replies get a stored record only when
            // handleTimeout marks them as failed.
            if (!isFCM) {
                val replyMessage = com.welsanor.messaging.v2.data.Message(
                    stanzaId, conversationUid, sqliteTimeStamp, reply.toString(), "",
                    Messaging.getCurrentUser(context).uid,
                    chatJID.equals("sms", true)
                )
                scope.launch {
                    MessageRepository.getInstance(context).updateMessage(replyMessage)
                }
            }
        }
    }
}
