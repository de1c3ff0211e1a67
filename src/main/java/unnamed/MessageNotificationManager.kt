/*
 * Builds and posts chat-message notifications and remembers which message ids were already posted,
 * so each message is shown at most once. showMessageNotification turns a conversation and message
 * into a title, author and preview text, then hands them to issueNotification. issueNotification
 * checks do-not-disturb, the per-user and per-group settings, the open conversation and the stored
 * id set, then builds the notification with an open-chat intent and an inline reply action, and on
 * Android O and later with a channel keyed by the chosen sound. Notified ids and the current
 * channel id live in one private SharedPreferences file. Notification ids come from sender and
 * server, so a newer message from the same conversation replaces the earlier notification.
 */
package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import androidx.preference.PreferenceManager
import com.welsanor.frsiplibrary.fcm.FirebaseHelper
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.messaging.R
import com.welsanor.messaging.application.MessagingApplication
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.MessageDetails
import com.welsanor.messaging.v2.data.source.MessageRepository

/**
 * Holds no fields of its own beyond key strings; all state lives in SharedPreferences and the
 * system NotificationManager.
 */
object MessageNotificationManager {

    /**
     * Preference key whose value is the string set of message ids already notified.
     */
    val NOTIFIED_MSG_ID_KEY = "com.welsanor.messaging.notification.FrsipMessagingNotificationManager.NOTIFIED_MSG_ID"
    /**
     * Used only as the fallback value of getNotificationChannelId when no channel id has been
     * stored for the current user.
     */
    val IM_NOTIF_CHANNEL_ID_KEY = MessageNotificationManager::class.java.name + ":IM_NOTIF_CHANNEL_ID"
    /**
     * Serves both as a key-like constant and as the actual channel id of the silent
     * (low-importance) channel.
     */
    val IM_SILENT_NOTIF_CHANNEL_ID_KEY = MessageNotificationManager::class.java.name + ":IM_SILENT_NOTIF_CHANNEL_ID"
    /**
     * Suffix appended to the user address, so each account stores its own current channel id.
     */
    val CHANNEL_ID_KEY = MessageNotificationManager::class.java.name + ":CHANNEL_ID_KEY"

    @JvmStatic
    fun cancelAll(context: Context) {
        getNotificationManager(context).cancelAll()
    }

    @JvmStatic
    fun clearNotifiedMessageId(context: Context) {
        // Removes the whole notified-id set, not a single id; apply writes asynchronously.
        val editor = getPreferences(context).edit()

        editor.remove(NOTIFIED_MSG_ID_KEY)
        editor.apply()
    }

    @JvmStatic
    fun cancelNotification(context: Context, sender: String, serverName: String) {
        // Uses the same id derivation as issueNotification, so sender and serverName must match
        // the values used when posting.
        getNotificationManager(context).cancel(getNotificationId(sender, serverName))
    }

    @JvmStatic
    fun getNotificationManager(context: Context): NotificationManager {
        return context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    fun getNotificationId(sender: String, serverName: String): Int {
        // The id is the String hashCode of "sender@serverName"; for example sender "alice" and
        // server "srv" hash the text "alice@srv". Two pairs with equal hashes share one
        // notification slot, and the later one replaces the earlier.
        return "$sender@$serverName".hashCode()
    }

    fun getNotifiedMessageIds(context: Context): MutableSet<String> {
        // The set returned by getStringSet must not be modified, so it is copied into a new
        // LinkedHashSet that callers may change; a null result also yields an empty set.
        val ids = getPreferences(context).getStringSet(NOTIFIED_MSG_ID_KEY, LinkedHashSet())
            ?: return LinkedHashSet()

        return LinkedHashSet(ids)
    }

    fun getPreferences(context: Context): SharedPreferences {
        // The file is named after the helper class's simple name, so any other code using that
        // name reads and writes the same preferences.
        return context.getSharedPreferences(FirebaseHelper::class.java.simpleName, Context.MODE_PRIVATE)
    }

    fun isNotified(context: Context, msgId: String): Boolean {
        return getNotifiedMessageIds(context).contains(msgId)
    }

    /**
     * Synchronized on the object so concurrent read-add-write sequences in this process do not
     * drop ids; commit writes synchronously before returning. Ids are only removed by
     * clearNotifiedMessageId.
     */
    @Synchronized fun addNotifiedMessage(context: Context, msgId: String) {
        val ids = getNotifiedMessageIds(context)
        ids.add(msgId)

        val editor = getPreferences(context).edit()
        editor.putStringSet(NOTIFIED_MSG_ID_KEY, ids.toSet())
        editor.commit()
    }

    fun getNotificationChannelId(context: Context): String? {
        // Returns the stored channel id for the current user address, or IM_NOTIF_CHANNEL_ID_KEY
        // if none is stored yet.
        return getPreferences(context).getString(Profile.getUserAddress(context) + CHANNEL_ID_KEY, IM_NOTIF_CHANNEL_ID_KEY)
    }

    fun setNotificationChannelId(context: Context, channelId: String?) {
        val editor = getPreferences(context).edit()
        editor.putString(Profile.getUserAddress(context) + CHANNEL_ID_KEY, channelId)
        editor.apply()
    }

    @JvmStatic
    fun showMessageNotification(context: Context,
                                         messagingApplication: MessagingApplication,
                                         conversationDetails: ConversationDetails,
                                         messageDetails: MessageDetails,
                                         smallIcon: Int,
                                         audible: Boolean) {
        val group = conversationDetails.group

        // The group id when the conversation has a group, else the message author's id; this value
        // also keys the notification id and intents.
        val sender = group?.id ?: messageDetails.user.id
        val msgId = messageDetails.message.messageId
        val serverName = messageDetails.user.serverName
        val conv = conversationDetails.conversation
        var senderName = ""
        var actualSenderName = ""
        // One-to-one chats use the contact's display name as both title and author; when the
        // server is not local and domains are configured, the name is resolved against that
        // server's host.
        if (conv != null && !conv.isGroup) {
            senderName = messagingApplication.formatDisplayName(sender)
            if ( !DomainManager.Companion.isLocalServer(context, serverName) && DomainManager.Companion.hasDomains(context)){
                val selectedDomain = DomainManager.Companion.getHostForServer(context,serverName)
                senderName = ContactNameResolver.resolveName(context, sender, selectedDomain)
            }
            actualSenderName = senderName
        } else {
            // Group chats (or a null conversation) use the group name as title, falling back to an
            // empty string, and the message author as the line's sender.
            senderName = group?.name ?: ""
            actualSenderName = messagingApplication.formatDisplayName(messageDetails.user.id)

            if ( !DomainManager.Companion.isLocalServer(context,serverName) && DomainManager.Companion.hasDomains(context)){
                val selectedDomain = DomainManager.Companion.getHostForServer(context,serverName)
                actualSenderName = ContactNameResolver.resolveName(context, messageDetails.user.id, selectedDomain)
            }
        }

        val message: String
        // Preview text is chosen in this order: system message, location, attachment kind (image,
        // audio, video, other), then the plain body.
        val systemMessage = messageDetails.systemMessage
        if (systemMessage != null) {
            message = systemMessage.display(context)
        } else if (messageDetails.location != null) {
            message = context.getString(R.string.location_attachment)
        } else if (messageDetails.attachment != null) {
            if (messageDetails.attachment!!.isImage) {
                message = context.getString(R.string.photo_attachment)
            } else if (messageDetails.attachment!!.isAudio) {
                message = context.getString(R.string.audio_attachment)
            } else if (messageDetails.attachment!!.isVideo) {
                message = context.getString(R.string.video_attachment)
            } else {
                message = context.getString(R.string.last_chat_attachment)
            }
        } else {
            message = messageDetails.message.body
        }

        // Nothing is posted when the conversation is null; the conversation uid is passed so the
        // reply receiver can target it.
        if (conv != null) {
            issueNotification(context, messagingApplication, sender, msgId, serverName, senderName, actualSenderName, message, audible, smallIcon, conversationUid = conv.uid)
        }
    }


    /**
     * Creates chat notification based on the parameters passed.
     */
    @JvmStatic
    fun issueNotification(context: Context,
                                  messagingApplication: MessagingApplication,
                                  sender: String,
                                  msgId: String,
                                  serverName: String,
                                  senderName: String,
                                  actualSenderName: String,
                                  message: String,
                                  audible: Boolean,
                                  smallIcon: Int,
                                  unreadCount: Int = 0,
                                  conversationUid: Long = 0) {

        // Id used to look up the avatar
        var avatarId: String? = sender
        // unreadCount and conversationUid default to 0 when callers omit them.
        Logger2.debug("issueNotification start")
        val shortName = ViewUtils.getShortName(senderName)
        val actualShortName = ViewUtils.getShortName(actualSenderName)

        // Get database instance
        val db = MessageRepository.getInstance(context)

        // Check if DND is enabled
        val appSettingsPreference = PreferenceManager.getDefaultSharedPreferences(context)
        // Do-not-disturb is read from the default shared preferences under a string resource key
        // and defaults to off.
        val isDnd = appSettingsPreference.getBoolean(context.getString(R.string.pref_dnd_message), false)

        // Check if notifications are enabled
        val notificationsEnabled = (Messaging.isGroupNotificationEnabled(context, sender, serverName) && Messaging
            .isUserNotificationEnabled(context, sender, serverName))

        // Both restrictions return before any bitmap decoding or database lookups.
        if (isDnd || !notificationsEnabled) {
            Logger2.debug("notification issue access restricted")
            return
        }
        // A message for the conversation currently open in the chat window is not notified.
        if (messagingApplication.isInitialized && messagingApplication.accountName == sender) {
            // Skip notifications of the conversation open in the chat window
            Logger2.debug("notification issue access restricted")
            return
        }

        // Get default notification manager
        val notificationManager = MessageNotificationManager.getNotificationManager(context)

        // Both fallback avatars are decoded at 200x200 on every call, before the duplicate check
        // below.
        val defaultAvatar = BitmapDecoder.decodeSampledBitmap(context.resources, R.drawable.messaging_icon_04, 200, 200)
        val placeHolderAvatar = BitmapDecoder.decodeSampledBitmap(context.resources, R.drawable.messaging_icon_05, 200, 200)
        // Skip messages that were already notified
        if (isNotified(context, msgId)) {
            // Duplicate delivery stops here; the id is only recorded after notify at the end, so
            // an exception before that leaves the message unrecorded.
            return
        }

        // Get the activity class for Pending Intent from application
        val actvCls = messagingApplication.messageListActivityClass

        // targeted intent to open created notification
        val intentApp = Intent(context, actvCls)
        // These extras tell the list activity which conversation to open when the notification is
        // tapped.
        intentApp.putExtra("other_id", sender)
        intentApp.putExtra("serverName", serverName)

        // A group lookup by sender and server decides whether this is a multi-user chat, and isMuc
        // is sent in both the open and reply intents.
        val group = db.getGroupAsync(sender, serverName)
        Logger2.debug("sender: $sender, serverName: $serverName")
        val isMuc = group != null
        intentApp.putExtra("isMUC", isMuc)
        val flags = AppUtils.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)
        if (isMuc) {
            // Groups use the group's API request id; non-local one-to-one chats use a jid built
            // with the server host; local ones keep the sender id.
            avatarId = group?.getIdForApiRequests(context)
        } else {
            if (!DomainManager.Companion.isLocalServer(context, serverName)){
                avatarId = DomainManager.Companion.buildJidWithHost(context, sender,serverName)
            }
        }
        // Only an already cached avatar file is used; without one, groups get messaging_icon_04
        // and one-to-one chats messaging_icon_05.
        val imageCacheFile = AvatarLoader.getCachedAvatarFile(context, AvatarLoader.buildAvatarUrl(context, avatarId ?: "", 200, isMuc))
        val placeHolder = if (group != null) {
            defaultAvatar
        } else {
            placeHolderAvatar
        }
        val largeIcon = if (imageCacheFile != null) BitmapFactory.decodeFile(imageCacheFile.path) else placeHolder

        val user = db.getUserAsync(sender, serverName)

        val messagingStyle = NotificationCompat.MessagingStyle(shortName)
            .addMessage(message, System.currentTimeMillis(), actualShortName)
        if (group != null) messagingStyle.conversationTitle = group.name

        // The badge number is the passed count plus the database unread count for the sender's
        // user record; for example 0 passed and 3 stored gives 3, and no user record adds 0.
        val unreadCountAbsolute = unreadCount + (if (user != null) db.getUnreadCountAsync(user.uid) else 0)
        Logger2.debug("UnreadCount: %s", unreadCountAbsolute)
        // Tells the activity whether a conversation already exists for this group or user.
        intentApp.putExtra("doShowChat",
            db.getConversationAsync(group, user) != null)


        // The request code is sender.hashCode(), so each sender gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT swaps in the newest extras for that sender.
        val pendingIntent = PendingIntent.getActivity(context, sender.hashCode(), intentApp, flags)

        val notificationSound = AppSettings.getInstance().getNotificationSound(context)
        val soundId = notificationSound.toString()
        val soundChecked = AppSettings.getInstance().isSoundEnabled(context)
        val vibrationChecked = AppSettings.getInstance().isVibrationEnabled(context)

        // An audible notification's channel id is the sound's string form, so a different sound
        // means a different channel; silent ones share a fixed channel.
        val NOTIF_CHANNEL_ID = if (audible) soundId else IM_SILENT_NOTIF_CHANNEL_ID_KEY

        // Create a notification builder
        val builder = NotificationCompat.Builder(context, NOTIF_CHANNEL_ID)
            .setSmallIcon(smallIcon)
            .setLargeIcon(largeIcon)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(null)
            .setAutoCancel(true)
            .setNumber(unreadCountAbsolute)
        if (AppUtils.isDeviceXiaomi()) {
            // On devices matched by this check, plain title and text are set instead of
            // MessagingStyle; the title is the group name or the author.
            builder.setContentText(message)
                .setContentTitle(if (group != null) group.name else actualShortName)
        } else {
            builder.setStyle(messagingStyle)
        }

        // include action item for reply messages
        val apiVersion = Build.VERSION.SDK_INT
        val label = context.getString(R.string.reply)

        // The receiver must read the typed reply from RemoteInput results under "key_text_reply".
        val remoteInput = RemoteInput.Builder("key_text_reply").run {
            setLabel(label)
            build()
        }

        // The receiver component is set explicitly, and FLAG_INCLUDE_STOPPED_PACKAGES lets the
        // broadcast reach the app even when it is stopped.
        val contentIntent = Intent("com.welsanor.messages.receive.notification.input.broadcast")
        contentIntent.putExtra("com.welsanor.messages.msg.notification.msg.id", msgId)
        contentIntent.putExtra("com.welsanor.messages.msg.notification.channel.id", NOTIF_CHANNEL_ID)
        contentIntent.putExtra("com.welsanor.messages.msg.notification.sender.id", sender)
        contentIntent.putExtra("com.welsanor.messages.msg.notification.sender.name", actualShortName)
        contentIntent.putExtra("com.welsanor.messages.msg.notification.server.name", serverName)
        contentIntent.putExtra("com.welsanor.messages.msg.notification.conversation.uid", conversationUid)
        contentIntent.putExtra("isMUC", isMuc)
        contentIntent.component = ComponentName(context, "com.welsanor.messaging.v2.broadcast.receiver.NotificationResponseReceiver")
        contentIntent.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
        Logger2.debug(context.toString())
        // The reply's text is filled in by the system, so its intent stays mutable.
        val replyPendingIntent = PendingIntent.getBroadcast(
            context,
            sender.hashCode(),
            contentIntent,
            if (apiVersion >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The action has no icon and carries the remote input, so the system shows an inline text
        // field.
        val replyAction = NotificationCompat.Action.Builder(null, label, replyPendingIntent).addRemoteInput(remoteInput)
            .build()

        builder.addAction(replyAction)


        // override default sound and vibrate if new message notification is set to soundable
        if (audible) {
            // Before Android O these builder settings control sound and vibration; from O on, the
            // channel created below takes over.
            if (soundChecked) {
                builder.setSound(notificationSound)
            }
            if (vibrationChecked) {
                builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
            } else {
                builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS)
            }
        }

        // Channel sound and vibration cannot be changed after creation, so when the sound changes
        // the previously stored channel is deleted and the new sound's id is saved; this
        // comparison uses soundId even when the notification is silent.
        if (apiVersion >= Build.VERSION_CODES.O) {
            val currentChannelId = getNotificationChannelId(context)
            if (soundId != currentChannelId) {
                // delete old notification channel if any
                notificationManager.deleteNotificationChannel(currentChannelId)
                setNotificationChannelId(context, soundId)
                Logger2.debug("Deleted old channel id " + currentChannelId)
                Logger2.debug("New channel id = $soundId")
            }
            val channelName = "Messages"
            // Silent notifications use a low-importance channel under the fixed silent id; audible
            // ones use high importance.
            var importance = NotificationManager.IMPORTANCE_LOW
            val notificationChannel: NotificationChannel
            if (audible) {
                importance = NotificationManager.IMPORTANCE_HIGH
                notificationChannel = NotificationChannel(soundId, channelName, importance)
                if (soundChecked) {
                    val att = AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build()
                    notificationChannel.setSound(notificationSound, att)
                }
                notificationChannel.enableLights(true)
                notificationChannel.enableVibration(vibrationChecked)
            } else {
                notificationChannel = NotificationChannel(IM_SILENT_NOTIF_CHANNEL_ID_KEY, channelName, importance)
            }
            // Creating a channel whose id already exists leaves its original sound and vibration
            // in place, which is why a sound change needs a new id.
            notificationManager.createNotificationChannel(notificationChannel)
        }

        // Issue notification
        val notification = builder.build()
        // Auto-cancel is also set as a raw flag on the built notification, so a tap removes it.
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        Log.d("MessageListViewModel", "$sender, $serverName = ${MessageNotificationManager.getNotificationId(sender, serverName)}")
        Logger2.debug("Attempt to issue notification")
        // Uses the same sender@server id as cancelNotification, replacing any earlier notification
        // for this conversation.
        notificationManager.notify(MessageNotificationManager.getNotificationId(sender, serverName), notification)
        // Recorded only after a successful notify, so isNotified blocks later copies of this
        // message.
        addNotifiedMessage(context, msgId)
    }
}
