package unnamed

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaCodecList
import android.media.audiofx.AcousticEchoCanceler
import android.os.Build
import android.provider.Settings
import com.welsanor.frsiplibrary.R
import com.welsanor.settings.network.http.ScheduleFetcher

/**
 * Feature switches of this build.
 *
 * `FrsipApplication.onCreate` stores the application's switches once, with [setFeatures], before
 * anything reads them; the getters below report what was stored there:
 * - a getter named after one of the stored switches returns that switch;
 * - the Acute getters (healthcare, acute/urgent ring, headset-controlled push-to-talk) follow from
 *   the stored flavor name, which is "frSIP-Acute" or "frSIP-Acute/DVC-3.2.0" for FrsipAcuteApplication;
 * - facts about the device (tablet, Android release, telephony, low RAM, overlay permission, codecs)
 *   ask Android; the push-to-talk licence and local push permission are the server's answers that
 *   AppUtils stores in the preferences;
 * - switches of other build families (unified, restricted, custom, blocked, managed, alternate,
 *   UChat, mobile) are off: no flavor in this tree is one of them and setFeatures stores nothing
 *   that turns them on.
 */
class DeviceFeatures private constructor() {

    companion object {

        private const val ACUTE_FLAVOR = "frSIP-Acute"

        private var appContext: Context? = null
        private var pushEnabled = false
        private var voiceCallEnabled = false
        private var chatEnabled = false
        private var contactsEnabled = false
        private var failoverEnabled = false
        private var presenceEnabled = false
        private var callHistoryEnabled = false
        private var fileSharingEnabled = false
        private var multiAccountEnabled = false
        private var locationEnabled = false
        private var secureCallEnabled = false
        private var smsEnabled = false
        private var dialerEnabled = false
        private var appAuthority = ""
        private var flavorName = ""
        private var videoCallEnabled = false
        private var conferenceEnabled = false

        /** Called by FrsipApplication.onCreate with the flavor's switches, in this order. */
        @JvmStatic
        fun setFeatures(
            context: Context,
            push: Boolean,
            voiceCall: Boolean,
            chat: Boolean,
            contacts: Boolean,
            failover: Boolean,
            presence: Boolean,
            callHistory: Boolean,
            fileSharing: Boolean,
            multiAccount: Boolean,
            location: Boolean,
            secureCall: Boolean,
            sms: Boolean,
            dialer: Boolean,
            authority: String?,
            flavor: String?,
            videoCall: Boolean,
            conference: Boolean
        ) {
            appContext = context.applicationContext ?: context
            pushEnabled = push
            voiceCallEnabled = voiceCall
            chatEnabled = chat
            contactsEnabled = contacts
            failoverEnabled = failover
            presenceEnabled = presence
            callHistoryEnabled = callHistory
            fileSharingEnabled = fileSharing
            multiAccountEnabled = multiAccount
            locationEnabled = location
            secureCallEnabled = secureCall
            smsEnabled = sms
            dialerEnabled = dialer
            appAuthority = authority ?: ""
            flavorName = flavor ?: ""
            videoCallEnabled = videoCall
            conferenceEnabled = conference
        }

        // ----- stored switches -----

        @JvmStatic fun isSipEnabled() = voiceCallEnabled
        @JvmStatic fun isVoipEnabled(context: Context?) = voiceCallEnabled
        @JvmStatic fun isFrsipEnabled(context: Context?) = voiceCallEnabled
        @JvmStatic fun isPhoneCallingEnabled(context: Context?) = dialerEnabled
        @JvmStatic fun isMessagingEnabled(context: Context?) = chatEnabled
        @JvmStatic fun isSmsEnabled(context: Context?) = smsEnabled
        /** Calls started from a chat ("IMCall-" addresses) need both chat and voice calls. */
        @JvmStatic fun isImCallEnabled() = chatEnabled && voiceCallEnabled
        @JvmStatic fun isSystemContactsEnabled(context: Context?) = contactsEnabled
        @JvmStatic fun usesLocalContacts() = contactsEnabled
        @JvmStatic fun showContactTabs(context: Context?) = contactsEnabled
        @JvmStatic fun isPushAlertEnabled() = pushEnabled
        @JvmStatic fun isNotificationEnabled(context: Context?) = pushEnabled
        @JvmStatic fun isPushRegistrarSupported() = pushEnabled
        @JvmStatic fun skipsDeviceRegistration(context: Context?) = !pushEnabled
        @JvmStatic fun isLocalPushAvailable(context: Context) = pushEnabled && AppUtils.isLocalPushPermitted(context)
        @JvmStatic fun isVideoDefault(context: Context?) = videoCallEnabled
        /** Video calls are on and the device has a camera. */
        @JvmStatic
        fun isVideoSupported(context: Context) = videoCallEnabled &&
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
        @JvmStatic fun supportsMultipleNumbers(context: Context?) = multiAccountEnabled
        @JvmStatic fun isNumberSwitchEnabled(context: Context?) = multiAccountEnabled
        /** Without conferences (group chats) a new chat is always one-to-one. */
        @JvmStatic fun isSingleChatMode(context: Context?) = !conferenceEnabled
        @JvmStatic fun canEditVirtualMeeting(context: Context?) = conferenceEnabled
        @JvmStatic fun canDeleteVirtualMeeting(context: Context?) = conferenceEnabled
        @JvmStatic fun isBlockingEnabled(context: Context?) = chatEnabled
        @JvmStatic fun isSecureBuild(context: Context?) = secureCallEnabled
        /** The flavor's FileProvider authority (FrsipApplication.getAppAuthority). */
        @JvmStatic fun getFileProviderAuthority(): String = appAuthority
        @JvmStatic fun getFileProviderPackage(): String = appAuthority
        /** The flavor name, which LinphoneManager.initCore takes as the user-agent type. */
        @JvmStatic fun getUserAgentType(): String = flavorName

        // ----- the Acute flavor (from the stored flavor name) -----

        /** "frSIP-Acute", also with a "/..." suffix such as "frSIP-Acute/DVC-3.2.0". */
        @JvmStatic fun isAcute() = flavorName.substringBefore('/') == ACUTE_FLAVOR
        @JvmStatic fun isHealthCareVariant() = isAcute()
        @JvmStatic fun isHealthcareBuild() = isAcute()
        @JvmStatic fun isHealthCareSupported() = isAcute()
        @JvmStatic fun isHealthCarePresenceEnabled() = isAcute()
        @JvmStatic fun supportsAcuteRing() = isAcute()
        @JvmStatic fun supportsUrgentRing() = isAcute()
        /** The healthcare home page (AppUtils.getHealthcareHomeUrl). */
        @JvmStatic fun hasHomePage() = isAcute()
        @JvmStatic fun usesPitNotification(context: Context?) = isAcute()
        @JvmStatic fun isScheduleFeatureEnabled() = isAcute()
        /** The schedule tab's offline switch (SettingsPresenter's offline): off, its status is the server's. */
        @JvmStatic fun isScheduleOptionEnabled() = false
        /** The caller's SIP headers (X-Caller-User-Agent "frSIP-Acute", X-NC-URI-Ringing) are Acute's. */
        @JvmStatic fun isCustomHeadersEnabled() = isAcute()
        /** FrsipAcuteApplication sets headset control of push-to-talk back on at every start. */
        @JvmStatic fun isHeadsetControlAlwaysOn() = isAcute()

        // ----- other build families: none in this tree -----

        @JvmStatic fun isMobile(context: Context?) = false
        @JvmStatic fun isStandardBuild() = false
        @JvmStatic fun isUChat() = false
        @JvmStatic fun isUchatEnabled() = false
        @JvmStatic fun isSchoolMode() = false
        @JvmStatic fun isUnifiedBuild() = false
        @JvmStatic fun usesUnifiedSearch(context: Context?) = false
        @JvmStatic fun isRestrictedBuild() = false
        @JvmStatic fun isRestrictedBuild(context: Context?) = false
        @JvmStatic fun isRestrictedMode(context: Context?) = false
        @JvmStatic fun isRestricted() = false
        @JvmStatic fun isCustomBuild() = false
        @JvmStatic fun isBlockedBuild(context: Context?) = false
        @JvmStatic fun isManagedBuild(context: Context?) = false
        @JvmStatic fun isAlternateBuild() = false
        @JvmStatic fun isAlternateLayout(context: Context?) = false
        @JvmStatic fun usesHostAlias(context: Context?) = false
        @JvmStatic fun isWebRtcOnly() = false
        /** RootApplication.isCorporateContactsSupported: on unless one of the families above. */
        @JvmStatic fun isCorporateDirectoryEnabled(context: Context?) = true
        @JvmStatic fun getLoginMode(): Int = 0

        // ----- switches nothing in this tree sets: off -----

        @JvmStatic fun isReplyChipsEnabled(context: Context?) = false
        @JvmStatic fun isReplyDisabled() = false
        @JvmStatic fun isLargeTextEnabled() = false
        @JvmStatic fun supportsFavorites(context: Context?) = false
        @JvmStatic fun isFavoriteStoreDisabled(context: Context?) = false
        @JvmStatic fun isVideoAlwaysEnabled(context: Context?) = false
        @JvmStatic fun isSingleUserGroupEnabled() = false
        @JvmStatic fun isDirectCallEnabled(context: Context?) = false
        @JvmStatic fun isCallDirect(context: Context?) = false
        @JvmStatic fun isSubscribeDisabled() = false
        @JvmStatic fun isNotificationSettingHidden() = false
        @JvmStatic fun needsExtraPermission(context: Context?) = false
        @JvmStatic fun isGenericFilterDisabled() = false
        @JvmStatic fun hidesConnectionStatus() = false
        @JvmStatic fun isAutoAnswerEnabled(context: Context?) = false
        @JvmStatic fun isForegroundServiceDisabled(context: Context?) = false
        @JvmStatic fun requiresForegroundService(context: Context?) = false
        @JvmStatic fun isPushToTalkAlwaysEnabled() = false
        @JvmStatic fun isSpeakerRoutingRequired(context: Context?) = false
        @JvmStatic fun isForgotPasswordSupported() = true
        @JvmStatic fun isForceUpdateEnabled() = true
        @JvmStatic fun shouldShowFooter(context: Context?) = true

        // ----- server-given switches (stored in preferences) -----

        @JvmStatic fun isPushToTalkEnabled(context: Context) = AppUtils.isPttLicensed(context)
        @JvmStatic fun isPttSupported(context: Context) = AppUtils.isPttLicensed(context)
        @JvmStatic fun isPttAvailable(context: Context) = AppUtils.isPttLicensed(context)
        @JvmStatic fun isPttEnabled(context: Context) = AppUtils.isPttLicensed(context)
        @JvmStatic fun isPushToTalkHidden() = appContext?.let { !AppUtils.isPttLicensed(it) } ?: true
        /** RootService keeps itself in the foreground for push-to-talk or when the device needs it. */
        @JvmStatic
        fun isForegroundServiceForced(context: Context) =
            isPushToTalkEnabled(context) || requiresForegroundService(context)
        @JvmStatic fun isSimpleMode() = ScheduleFetcher.getMode() == ScheduleFetcher.getSimpleMode()
        @JvmStatic fun isBasicMode() = isSimpleMode()

        // ----- the device -----

        @JvmStatic fun isTablet(context: Context): Boolean = context.resources.getBoolean(R.bool.isTablet)
        @JvmStatic fun isTablet(): Boolean = appContext?.let { isTablet(it) } ?: false
        @JvmStatic fun isTabletLayout(): Boolean = isTablet()
        /** LinphoneManager's default call rate on tablets is index 0. */
        @JvmStatic fun forceDefaultCallRate() = isTabletLayout()
        @JvmStatic fun isPhoneDevice(): Boolean = hasTelephony()
        @JvmStatic fun hasSystemDefaultRingtone() = isPhoneDevice()
        @JvmStatic fun isWifiOnly(): Boolean = !hasTelephony()
        @JvmStatic fun isOreoOrLater() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        @JvmStatic fun useSystemRingtonePicker() = isOreoOrLater()
        @JvmStatic fun supportsHeadsetWithDnd() = isOreoOrLater()
        @JvmStatic fun isPreMarshmallow() = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
        @JvmStatic fun useScopedStorage() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        @JvmStatic fun imageChooserOption() = useScopedStorage()
        @JvmStatic fun canDrawOverlays(context: Context) = Settings.canDrawOverlays(context)

        private fun hasTelephony(): Boolean =
            appContext?.packageManager?.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) ?: false

        @JvmStatic
        fun isLowEnd(): Boolean {
            val context = appContext ?: return false
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
            return manager?.isLowRamDevice ?: false
        }

        @JvmStatic fun isLowEndDevice() = isLowEnd()

        /** Echo cancellation in software when the device has no hardware echo canceller. */
        @JvmStatic
        fun isSoftwareEchoCancellationSupported(context: Context?) = !AcousticEchoCanceler.isAvailable()

        /** True when the device has a hardware H.264 encoder. */
        @JvmStatic
        fun supportsH264Natively(context: Context?): Boolean =
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { info ->
                info.isEncoder && info.supportedTypes.any { it.equals("video/avc", ignoreCase = true) } &&
                    !info.name.startsWith("OMX.google.") && !info.name.startsWith("c2.android.")
            }
    }
}
