/*
 * Turns incoming push payloads into actions by overriding BasePushAction. It starts the SIP,
 * messaging and push-to-talk services and builds notifications for announcement, alarm, chat, text
 * and badge payloads. Alert payloads go to an optional AlertPushListener set through
 * setPushListener and are dropped while none is set. Service classes come from the injected
 * ServiceClassProvider. The injected Application is cast to RootApplication, MessagingApplication
 * or FrsipApplication depending on the path, so it must be of each type a called path needs or the
 * cast throws.
 */
package unnamed

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import androidx.lifecycle.ProcessLifecycleOwner
import com.welsanor.call.LinphoneManager
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.messaging.application.MessagingApplication
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.services.FrsipMessagingService
import com.welsanor.messaging.util.XmppConnectionUtils
import welsanor.com.root.R
import org.json.JSONObject
import org.jxmpp.util.XmppStringUtils
import org.linphone.RootApplication
import org.linphone.RootService
import org.linphone.core.RegistrationState

class RootPushAction(
  private val context: Context,
  private val application: Application,
  private val listener: ServiceClassProvider
) : BasePushAction() {

  /**
   * Null until setPushListener runs; forwardJsonToListener and notifyListenerJson do nothing while
   * it is null.
   */
  private var pushListener: AlertPushListener? = null

  override fun forwardJsonToListener(jsonObj: JSONObject) {
    pushListener?.onShowAlert(jsonObj)
  }

  override fun startMainService(sipAccount: String) {
    val pref = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    val lock = pref.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DPMobile:PushWakeLock")
    // The partial wake lock keeps the CPU awake while the service starts, and the 30 000 ms
    // timeout releases it by itself.
    lock.acquire(30_000)
    Logger2.debug("Wakelock acquired")
    // A null manager gives a null state, which is not Ok, so the service is started in that case
    // too.
    if (LinphoneManager.getInstance()?.registrationState == RegistrationState.Ok) {
      Logger2.debug("Will not run main service since SIP is already connected")
    } else {
      val serviceIntent = Intent()
      serviceIntent.action = RootService.PUSH_RECEIVED_ACTION
      // An empty account leaves out the extra, so the service receives only the action.
      if (sipAccount != "") {
        serviceIntent.putExtra(RootService.EXTRA_SIP_ACCOUNT, sipAccount)
      }
      // When isEnabled() is false the compat start is used with a job-service class as well;
      // otherwise the start passes the foreground flag as true.
      if (!listener.isEnabled()) {
        RootService.startServiceCompat(context, serviceIntent, listener.rootServiceClass(),
            listener.rootJobServiceClass())
      } else {
        RootService.startServiceWithForegroundFlag(context, serviceIntent,
            listener.rootServiceClass(),
            true)
      }
    }
  }

  override fun startMessagingService() {
    // Login starts only when messaging is enabled and XMPP is not yet connected; both values are
    // read again for the log line.
    if (AppUtils.isMessagingEnabled(context) &&
        !XmppConnectionUtils.getInstance(context).isConnected) {
      FrsipMessagingService.startLoginService(context, listener.messagingServiceClass(), listener.messagingJobServiceClass())
    } else {
      Logger2.debug("Will not run messaging service. messagingIs enabled = " +
          "${AppUtils.isMessagingEnabled(context)} and " +
          "XMPP connection = ${XmppConnectionUtils.getInstance(context).isConnected}")
    }
  }

  override fun startRootService() {
    val serviceIntent = Intent(context, listener.pushToTalkServiceClass())

    val isPttOnHeadsetInUse = AppUtils.isPushToTalkHeadsetControlled(context)

    // A foreground start is used only on API 26 and above while headset-controlled push-to-talk is
    // on; every other case uses a plain startService.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        isPttOnHeadsetInUse) {
      context.startForegroundService(serviceIntent)
    } else {
      context.startService(serviceIntent)
    }

    // Runs on both start paths, so the push-to-talk notification is shown whichever way the
    // service started.
    NotificationHelper.showPttNotification(context, (application as RootApplication).defaultNotificationId, context.getString(R.string.push_to_talk_started))

  }

  override fun notifyListenerJson(jsonObj: JSONObject) {
    pushListener?.onCancelAlert(jsonObj)
  }

  override fun showAnnouncement(data: Map<String, String>) {
    Logger2.withTag("RootPushAction")
        .debug("showAnnoucement with json: %s", data)

    // A missing key yields null, and that null is passed as it is to broadcastAnnouncement.
    val eventId = data["announcement.frSIPAnnouncementEventId"]
    val content = data["announcement.frSIPAnnouncementContent"]
    val time = data["announcement.frSIPAnnouncementTime"]
    val senderName = data["announcement.frSIPAnnouncementSenderName"]
    val targetName = data["announcement.frSIPAnnouncementTargetName"]
    val title = data["announcement.frSIPAnnouncementTitle"]

    // Typed so that Kotlin reads the Java static field Companion, not the nested class.
    val notifier: BroadcastAnnouncementHelper.Companion = BroadcastAnnouncementHelper.Companion
    notifier.broadcastAnnouncement(context, eventId, content,
        time, senderName, targetName, title)
  }

  /**
   * Each field is read with getString, which throws JSONException when a key is missing, so a
   * partial payload never reaches BmsAlarmNotifier. The duration is passed on as a string.
   */
  override fun showBmsAlarm(jsonObj: JSONObject) {
    Logger2.withTag("RootPushAction")
        .debug("showBMSAlarm with json: %s", jsonObj)

    val description = jsonObj.getString("frSIPBMSAlarmDescription")
    val id = jsonObj.getString("frSIPBMSAlarmId")
    val time = jsonObj.getString("frSIPBMSAlarmTime")
    val alertDurationSeconds = jsonObj.getString("frSIPBMSAlarmAlertDuration")

    BmsAlarmNotifier.show(context, id, description, time, alertDurationSeconds)
  }

  override fun showMessagingNotification(map: Map<String, String>) {
    Logger2.debug(ProcessLifecycleOwner.get().lifecycle.currentState.toString())
    Logger2.debug("Messaging push received")
    // While XMPP is connected the message is left to that connection, so a notification is built
    // here only when it is not connected.
    val started = XmppConnectionUtils.getInstance(context).isConnected
    if (!started) {
      val messageId = map["msgId"]

      if (AppUtils.isMessagingEnabled(context) && messageId != null) {
        Logger2.debug("Issuing notification for " + map["msg"] + ", " + messageId)
        // toString on a missing key gives the text "null" rather than null, so the later contains
        // and parse calls always get a string.
        val jid = map["fromJid"].toString()
        val destinationJid = map["toJid"].toString()

        val calculatedJid = if (destinationJid.contains("conference"))
          destinationJid
        else
          jid

        val roomName = XmppStringUtils.parseBareJid(calculatedJid)
        val domainName = XmppStringUtils.parseDomain(jid)
        val conferenceAddress = DomainManager.Companion.getDomainNameForConference(context, domainName)
        var senderName = map["sender"].toString()
        var messageContent = map["content"].toString()

        // This exact marker text is replaced by the localized attachment label.
        if (messageContent == "\uD83D\uDCCE[attachment]") {
          messageContent = context.getString(R.string.last_chat_attachment)
        }
        val senderJid: String
        // In group chats the sender is split at its first @, e.g. alice@"Alice B" gives senderJid
        // alice and, once the quotes are removed, senderName Alice B. Otherwise both hold the same
        // text.
        if (destinationJid.contains("conference") && senderName.contains("@")) {
          senderJid = senderName.substring(0, senderName.indexOf("@"))
          senderName = senderName.substring(senderName.indexOf("@") + 1)
          senderName = senderName.replace("\"", "")
        } else {
          senderJid = senderName
        }

        val application = application as MessagingApplication
        // The unread counter is raised before the notification is issued, and the returned count
        // is what the notification shows.
        var unreadMessageCount = Messaging.getInstance().incrementUnreadCount(context, roomName, conferenceAddress)
        MessageNotificationManager.issueNotification(context, application,
            roomName,
            messageId,
            conferenceAddress,
            senderName,
            senderJid,
            messageContent,
            true,
            application.getDefaultNotificationId(),
            unreadMessageCount)
      } else {
        Logger2.warn("Failed to show notif. " +
            "IsImEnabled = ${AppUtils.isMessagingEnabled(context)}, " +
            "msgId = $messageId")
      }
    } else {
      Logger2.warn("Received FCM but XMPP is connected. " +
          "will let XMPP handle displaying of notification.")
    }
  }

  override fun showTextNotification(message: String) {
    Logger2.debug("Text push received")

    TextNotifier.show(context, (application as FrsipApplication).themeResId, message)
  }

  override fun updateNotificationCount(pushCount: Int) {
    // The badge and the voicemail notifier are updated only inside the callback, using the count
    // it delivers rather than pushCount.
    PushRegistrar.updateBadge(context, pushCount, object : PushRegistrar.BadgeCountCallback {
      override fun onCount(count: Int) {
        Logger2.debug("Count in notification = $count")
        (application as RootApplication).showUnreadBadge(count)
        val frsipApplication = application as FrsipApplication
        VoicemailNotifier.update(context,
            application,
            frsipApplication.themeResId,
            count)
      }
    })
  }

  /**
   * Replaces any earlier listener; only one receives alerts at a time.
   */
  fun setPushListener(listener: AlertPushListener) {
    pushListener = listener
  }

  companion object {

  }
}
