/*
 * Builds the settings screen: it inflates a list of category rows, shows or hides each row
 * according to device, server and login checks, and sends each tap either to the host's settings
 * activity with a "type" extra or to a view-model action. The view model is created lazily from
 * the host activity, which must be a RootMainActivity. Its LiveData is observed with
 * viewLifecycleOwner. One-shot flags (avatar fetched, call warning, logout failed, ongoing call
 * warning) are set back to false after handling, so a re-delivered value does not fire twice.
 * onViewCreated must run initView before the other observers and presence setup, because those use
 * views that initView assigns. Two local broadcast receivers are registered in onResume and
 * unregistered in onStop, and both trigger an avatar refetch.
 */
package com.welsanor.settings.v2

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.welsanor.frsiplibrary.custom.views.PresenceView
import com.welsanor.messaging.v2.view.RoundImageView2
import com.welsanor.frsiplibrary.presence.PresenceHelper
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.settings.data.source.remote.ScheduleRemoteDataSource
import com.google.android.material.snackbar.Snackbar

import welsanor.com.root.R

import org.linphone.RootMainActivity
import org.linphone.setup.RootChangePasswordActiveActivity
import org.linphone.setup.RootLoginActivity

import unnamed.AppUtils
import unnamed.AvatarLoader
import unnamed.CallForwardSupport
import unnamed.DeviceFeatures
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import unnamed.Logger2
import unnamed.ScheduleRepository
import unnamed.SettingsFragmentViewModel

class SettingsFragment : Fragment() {
    lateinit var numbering: LinearLayout
    lateinit var about: LinearLayout
    private var snackbar: Snackbar? = null
    lateinit var healthCareCard: CardView
    lateinit var healthCare: LinearLayout
    lateinit var ringtoneName: TextView
    lateinit var signOut: Button
    lateinit var scanQRCode: LinearLayout
    lateinit var changePassword: LinearLayout
    lateinit var profileImageView: RoundImageView2
    lateinit var chat: LinearLayout
    lateinit var call: LinearLayout
    lateinit var notification: RelativeLayout
    lateinit var changedStatus: LinearLayout
    lateinit var contacts: LinearLayout
    lateinit var notificationTitle: TextView
    lateinit var titleTextView: TextView
    lateinit var summaryTextView: TextView
    lateinit var presenceView: PresenceView
    lateinit var pushToTalk: LinearLayout

    /**
     * Lazy so that the same receiver instance is handed to both registerReceiver and
     * unregisterReceiver.
     */
    val mAvatarUpdateReceiver by lazy { AvatarUpdateReceiver() }
    val mMessagingLoginResultReceiver by lazy { MessagingLoginResultReceiver() }
    /**
     * Created on first access, which happens in initView. Every call here uses requireActivity, so
     * the fragment must be attached by then. The casts throw ClassCastException if the host is not
     * a RootMainActivity.
     */
    val sfViewModel by lazy {
        val scheduleRepository =
                ScheduleRepository.getInstance(
                        requireActivity(),
                        ScheduleRemoteDataSource.getInstance(
                                requireActivity(),
                                AppUtils.isHttpNumberingPlan(requireActivity()),
                                AppUtils.getStoredServerTimezone(requireActivity()).toInt()
                        )
                )
        val isChatEnabled = AppUtils.isMessagingEnabled(requireActivity())
        // Call forwarding counts as supported only when both the server-version flag and
        // CallForwardSupport agree. The same condition picks the call row's subtitle in initView.
        val isCallForwardSupported =
                RootLoginActivity.isServerVersionAtLeast32 && CallForwardSupport.isSupported(requireActivity())
        SettingsFragmentViewModel(
                requireActivity(),
                scheduleRepository,
                isChatEnabled,
                isCallForwardSupported,
                (requireActivity() as RootMainActivity),
                (requireActivity() as RootMainActivity).permissionsValidator
        )
    }


    private fun initView(view: View) {
        profileImageView = view.findViewById(android.R.id.icon)
        titleTextView = view.findViewById(android.R.id.title)
        summaryTextView = view.findViewById(android.R.id.summary)
        presenceView = view.findViewById(R.id.status)

        // Null presence values are skipped, so the icon keeps its last state until a non-null
        // value arrives.
        sfViewModel.getPttStatus().observe(viewLifecycleOwner, Observer { presenceData ->
            presenceData?.let {
                presenceView.setStatusIconOnly(presenceData.state, presenceData.status)
            }
        })

        // Error messages are only logged and never shown to the user.
        sfViewModel.getErrorMessage().observe(viewLifecycleOwner, Observer { message ->
            Logger2.log(message)
        })
        sfViewModel.getAvatarFetched().observe(viewLifecycleOwner, Observer {
            // After the reload the flag is reset to false. LiveData re-delivers its last value to
            // a new observer, so without the reset a recreated view would reload the avatar again.
            if (it) {
                AvatarLoader.loadAvatar(
                        context,
                        profileImageView,
                        Profile.getUsername(context),
                        R.drawable.user_avatar_default,
                        false
                )
                sfViewModel.getAvatarFetched().value = false
            }
        })
        // Loads the avatar once right away, independent of the fetched flag, so the header has an
        // image before any fetch completes.
        AvatarLoader.loadAvatar(
                context,
                profileImageView,
                Profile.getUsername(context),
                R.drawable.user_avatar_default,
                false
        )
        profileImageView.setOnClickListener { onProfileClick(it) }

        changePassword = view.findViewById(R.id.llChangePassword)
        // Shown only when password change is active and the device does not support health care.
        changePassword.visibility =
                if (AppUtils.isChangePasswordActive(activity) && !DeviceFeatures.isHealthCareSupported())
                    View.VISIBLE else View.GONE
        changePassword.setOnClickListener { openChangePassword(it) }

        notification = view.findViewById(R.id.rlNotification)
        ringtoneName = view.findViewById(R.id.tvRingtoneName)
        notificationTitle = view.findViewById(R.id.tvNotificationTitle)
        notification.setOnClickListener { openNotificationSettings(it) }

        changedStatus = view.findViewById(R.id.llChangedStatus)
        // The changed-status row exists only for login version 53 or later.
        changedStatus.visibility =
            if (AppUtils.isLoginVersionAtLeast53(context))
                View.VISIBLE else View.GONE
        changedStatus.setOnClickListener { openChangedStatusSettings(it) }

        val broadcastMessage = view.findViewById<RelativeLayout>(R.id.rlBroadcast)
        broadcastMessage.setOnClickListener { openBroadcastSettings(it) }

        contacts = view.findViewById(R.id.llContacts)
        view.findViewById<TextView>(R.id.contacts_sub_categories).text = getString(R.string.contacts_settings)
        contacts.setOnClickListener { openContactsSettings(it) }

        scanQRCode = view.findViewById(R.id.llScanQRCode)
        view.findViewById<LinearLayout>(R.id.llScanQRCode).setOnClickListener { onScanQRCodeClick(it) }

        numbering = view.findViewById(R.id.llNumbering)
        view.findViewById<TextView>(R.id.num_sub_categories).text = String.format(getString(R.string.current_status))
        numbering.setOnClickListener { openNumberingSettings(it) }
        // Hidden when the HTTP numbering plan is disabled. The click listener above stays
        // attached, but a GONE row cannot be tapped.
        if (!AppUtils.isHttpNumberingPlanEnabled(requireContext())) {
            numbering.visibility = View.GONE
        }

        pushToTalk = view.findViewById(R.id.llPTT)
        view.findViewById<TextView>(R.id.ptt_sub_categories).text = String.format(getString(R.string.push_to_talk_dnd) + ", " +
                getString(R.string.push_to_talk_control_with_headset))
        // Needs both device PTT support and a PTT group reported by the view model.
        pushToTalk.visibility =
                if (DeviceFeatures.isPttSupported(requireContext()) && sfViewModel.hasPttGroup()) View.VISIBLE else View.GONE
        pushToTalk.setOnClickListener { openPttSettings(it) }

        call = view.findViewById(R.id.llCall)
        // Worked example: with call forwarding supported the subtitle reads "rate, forward, pickup
        // group" (as their string resources); otherwise it reads "rate, pickup group".
        view.findViewById<TextView>(R.id.call_sub_categories).text = String.format(
                getString(R.string.call_rate) + ", " + if (RootLoginActivity.isServerVersionAtLeast32 && CallForwardSupport.isSupported(requireActivity()))
            getString(R.string.call_forward) +
            ", " +
            getString(R.string.title_pickup_group_setting)
        else getString(R.string.title_pickup_group_setting)
        )
        call.setOnClickListener { openCallSettings(it) }

        chat = view.findViewById(R.id.llChat)
        // The chat row is shown, and gets its click listener, only when AppUtils.isDisabledFeature
        // returns true.
        if (AppUtils.isDisabledFeature(context)) {
            chat.visibility = View.VISIBLE
            chat.setOnClickListener { openChatSettings(it) }
        } else {
            chat.visibility = View.GONE
        }

        healthCareCard = view.findViewById(R.id.HealthCareCard)
        // Only the card's visibility depends on health-care support. The row inside still gets its
        // subtitle and listener either way.
        if (!DeviceFeatures.isHealthCareSupported()) {
            healthCareCard.visibility = View.GONE
        }

        healthCare = view.findViewById(R.id.llHealthCare)
        view.findViewById<TextView>(R.id.health_care_sub_categories).text = String.format(getString(R.string.presence) + ", " + getString(R.string.health_care_alert))
        healthCare.setOnClickListener { openHealthCareSettings(it) }

        signOut = view.findViewById(R.id.btn_SignOut)

        // The loading-state value maps straight to the sign-out button's enabled state: true
        // enables it, false disables it.
        sfViewModel.getLoadingState().observe(viewLifecycleOwner, Observer {
            signOut.isEnabled = it
        })
        // A tap only asks the view model to start logout. The confirmation dialogs appear later,
        // through the call-warning and ongoing-call-warning observers in onViewCreated.
        signOut.setOnClickListener { onSignOutClick(it) }

        about = view.findViewById(R.id.llAbout)
        view.findViewById<View>(R.id.llAbout).setOnClickListener { onAboutClick(it) }
    }

    private fun onProfileClick(view: View) {
        sfViewModel.chooseAvatar(requireActivity())
    }

    private fun openChangePassword(view: View) {
        startActivity(Intent(activity, RootChangePasswordActiveActivity::class.java))
    }

    private fun openChatSettings(view: View) {
        // Like the other open*Settings methods, this targets the activity class the host provides;
        // the "type" extra tells that activity which category to show.
        val intent = Intent(
                activity,
                (activity as RootMainActivity).settingsActivityClass
        )
        intent.putExtra("type", RootSettingsCategoryActivity.Category.CHAT)
        startActivity(intent)
    }

    private fun openHealthCareSettings(view: View) {
        val intent = Intent(
                activity,
                (activity as RootMainActivity).settingsActivityClass
        )
        intent.putExtra("type", RootSettingsCategoryActivity.Category.HEALTH_CARE)
        startActivity(intent)
    }

    private fun onSignOutClick(view: View) {
        sfViewModel.onLogoutRequested()
    }

    private fun onAboutClick(view: View) {
        (activity as RootMainActivity).onOpenAbout()
    }

    private fun openNotificationSettings(view: View?) {
        val intent = Intent(
                activity,
                (activity as RootMainActivity).settingsActivityClass
        )
        intent.putExtra("type", RootSettingsCategoryActivity.Category.NOTIFICATION)
        startActivity(intent)
    }

    private fun openChangedStatusSettings(view: View) {
        val intent = Intent(
            activity,
            (activity as RootMainActivity).settingsActivityClass
        )
        intent.putExtra("type", RootSettingsCategoryActivity.Category.CHANGE_STATUS)
        startActivity(intent)
    }

    private fun openBroadcastSettings(view: View?) {
        val intent = Intent(
                activity,
                (activity as RootMainActivity).settingsActivityClass
        )
        intent.putExtra("type", RootSettingsCategoryActivity.Category.BROADCAST_MESSAGE)
        startActivity(intent)
    }

    private fun openContactsSettings(view: View?) {
        val intent = Intent(
                activity,
                (activity as RootMainActivity).settingsActivityClass
        )
        intent.putExtra("type", RootSettingsCategoryActivity.Category.CONTACTS)
        startActivity(intent)
    }

    private fun onScanQRCodeClick(view: View) {
        sfViewModel.loginWithQr(requireActivity())
    }

    private fun openNumberingSettings(view: View) {
        val intent = Intent(
                activity,
                (activity as RootMainActivity).settingsActivityClass
        )
        intent.putExtra("type", RootSettingsCategoryActivity.Category.NUMBERING)
        startActivity(intent)
    }

    private fun openPttSettings(view: View?) {
        val intent = Intent(
                activity,
                (activity as RootMainActivity).settingsActivityClass
        )
        intent.putExtra("type", RootSettingsCategoryActivity.Category.PTT)
        startActivity(intent)
    }

    /**
     * The checkbox is captured by the positive-button lambda and read only when the button is
     * pressed, so it reflects the user's final choice.
     */
    private fun showSignOutDialog() {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.warning)
        val view = layoutInflater.inflate(R.layout.dialog_signout, null)
        val checkBoxSignOutAll = view.findViewById<View>(R.id.cbSignoutFromAllDevices) as CheckBox
        builder.setView(view)
        builder.setIcon(android.R.drawable.ic_dialog_alert)
        builder.setNegativeButton(R.string.cancel_add, ::dismissDialog)
        builder.setPositiveButton(R.string.continue_text) { dialog: DialogInterface, which: Int ->
            onConfirmSignOut(checkBoxSignOutAll, dialog, which)
        }
        builder.show()
    }

    private fun openCallSettings(view: View?) {
        val intent = Intent(
                activity,
                (activity as RootMainActivity).settingsActivityClass
        )
        intent.putExtra("type", RootSettingsCategoryActivity.Category.CALL)
        startActivity(intent)
    }

    @SuppressLint("RestrictedApi")
    private fun showLogoutSnackbar(show: Boolean) {
        // The snackbar is built only once and then reused. This way the ProgressBar is added a
        // single time, no matter how often the logging-out state toggles.
        if (snackbar == null) {
            snackbar = Snackbar.make(requireView(), "Logging out all devices..", Snackbar.LENGTH_INDEFINITE)
            (snackbar?.view as Snackbar.SnackbarLayout).addView(ProgressBar(activity))
        }
        if (show) {
            snackbar?.show()
        } else {
            snackbar?.dismiss()
        }
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * The dialog is dismissed before the logout call. A checked sign-out-all box calls
     * logoutSession; otherwise logout is called.
     */
    private fun onConfirmSignOut(checkBoxSignOutAll: CheckBox, dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        if (checkBoxSignOutAll.isChecked) {
            sfViewModel.logoutSession()
        } else {
            sfViewModel.logout()
        }
    }

    private fun onTerminateCallConfirm(dialog: DialogInterface, which: Int) {
        // If the view model holds no pending action, confirming does nothing.
        val runnable = sfViewModel.getPendingAction()
        runnable?.run()
    }

    /**
     * Left empty on purpose: an AlertDialog button already dismisses the dialog, so cancel needs
     * no extra work.
     */
    private fun ignoreDialogClick(dialog: DialogInterface, which: Int) {
    }

    /**
     * Called on every resume. The ringtone name is not returned here; it arrives later through the
     * getRingtoneName observer set up in onViewCreated.
     */
    fun updateHeaderText() {
        titleTextView.text = sfViewModel.getFullName()
        summaryTextView.text = sfViewModel.getSelfName()
        sfViewModel.loadRingtoneName()
    }

    private fun updateNotificationTitle(inAppNotifications: Boolean) {
        if (inAppNotifications) {
            notificationTitle.setText(R.string.in_app_notifications)
        } else {
            notificationTitle.setText(R.string.preferences_notifications)
        }
    }

    fun getPresence() {
        // On login version 53 or later, presence comes from the shared PresenceHelper map, keyed
        // by username, and updates every time the map changes. Older logins read the stored state
        // and status once.
        if (AppUtils.isLoginVersionAtLeast53(context)) {
            PresenceHelper.getInstance(requireContext()).presenceData.observe(viewLifecycleOwner, Observer { map ->
                val username = Profile.getUsername(context)
                // Map updates that have no entry for the current user are ignored.
                if (map != null && map.containsKey(username)) {
                    // Missing fields fall back to defaults. For example, an entry with only
                    // "status":"Away" gives state 0 and description "Away", and an empty entry
                    // gives 0 and "".
                    val currentStatusCode = map[username]?.optInt("state", 0) ?: 0
                    val currentDescription = map[username]?.optString("status", "") ?: ""
                    sfViewModel.setPttStatus(
                        currentStatusCode,
                        currentDescription
                    )
                }
            })
        } else {
            val currentStatusCode = AppUtils.getPresenceState(context)
            val currentDescription = AppUtils.getPresenceStatus(context)
            sfViewModel.setPttStatus(currentStatusCode, currentDescription)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(
                R.layout.settings_fragment,
                container,
                false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This must run first: the observers below write to ringtoneName and notificationTitle,
        // and those lateinit views would throw if they were not assigned yet.
        initView(view)

        sfViewModel.getCallWarning().observe(viewLifecycleOwner, Observer {
            if (it) {
                // The flag is reset before the dialog is shown, so the value re-delivered after
                // view recreation does not open a second sign-out dialog.
                sfViewModel.getCallWarning().value = false
                showSignOutDialog()
            }
        })
        sfViewModel.getLoggingOut().observe(viewLifecycleOwner, Observer {
            // true shows the indefinite "logging out" snackbar and false dismisses it. Both use
            // the single instance kept in snackbar.
            showLogoutSnackbar(it)
        })
        sfViewModel.getLogoutFailed().observe(viewLifecycleOwner, Observer {
            if (it) {
                Snackbar.make(
                        view,
                        "Failed to logout all devices. Please try again later.",
                        Snackbar.LENGTH_LONG
                ).show()
                // Reset after one message, so the failure snackbar appears once per failure.
                sfViewModel.getLogoutFailed().value = false
            }
        }
        )
        sfViewModel.getRingtoneName().observe(viewLifecycleOwner, Observer {
            ringtoneName.text = it
        })
        sfViewModel.getOngoingCallWarning().observe(
                viewLifecycleOwner,
                Observer {
                    if (it) {
                        sfViewModel.getOngoingCallWarning().value = false
                        showTerminateCallDialog()
                    }
                }
        )
        // The notification title is chosen once per view creation from the view model's current
        // setting. It is not observed for later changes.
        updateNotificationTitle(sfViewModel.isInAppNotifications)
        getPresence()
    }

    override fun onResume() {
        super.onResume()

        // Refreshed on each resume, so name changes made on other screens show up when the user
        // returns.
        updateHeaderText()
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
                mAvatarUpdateReceiver,
                IntentFilter("com.welsanor.messaging.broadcast.user.avatar.changed")
        )
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
                mMessagingLoginResultReceiver,
                IntentFilter("com.welsanor.messages.msg.im.login.finished")
        )


        (activity as RootMainActivity).selectSettingsTab()
        // Sets the status icon from the view model's stored presence code and text, in addition to
        // the updates the PTT-status observer delivers.
        presenceView.setStatusIconOnly(
                sfViewModel.getPresenceStatusCode(),
                sfViewModel.getPresenceStatus()
        )
    }

    override fun onStop() {
        super.onStop()
        // Unregisters the same lazy instances that onResume registered.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(mAvatarUpdateReceiver)
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(mMessagingLoginResultReceiver)
    }

    fun showTerminateCallDialog() {
        val builder = AlertDialog.Builder(activity)
        builder
            .setTitle(R.string.setting_terminate_call_sign_out_dialog_title)
            .setMessage(R.string.setting_terminate_call_sign_out_dialog_message)
            .setPositiveButton(android.R.string.ok, ::onTerminateCallConfirm)
            .setNegativeButton(android.R.string.cancel, ::ignoreDialogClick)
            .setIcon(android.R.drawable.ic_dialog_alert).show()
    }

    inner class AvatarUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Besides checking the action, this requires an attached activity, so a broadcast that
            // arrives while the fragment is detached triggers no avatar fetch.
            if (intent.action == "com.welsanor.messaging.broadcast.user.avatar.changed" && activity != null) {
                sfViewModel.fetchAvatar()
            }
        }
    }

    inner class MessagingLoginResultReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Uses the same guard as the avatar receiver: after a messaging login finishes, the
            // avatar is fetched again while the fragment is attached.
            if (intent.action == "com.welsanor.messages.msg.im.login.finished" && activity != null) {
                sfViewModel.fetchAvatar()
            }
        }
    }
}
