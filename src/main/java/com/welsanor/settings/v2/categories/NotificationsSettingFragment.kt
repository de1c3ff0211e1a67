/*
 * Shows notification settings and lets the user pick the notification and ringing tones. onCreate
 * looks up four preference rows after the XML is inflated; onViewCreated binds their click
 * handlers, observes the view model's tone titles as row summaries and sets enabled states from
 * simple mode. Tone rows open the system ringtone picker under request code 98 for notifications
 * or 99 for ringing, and onActivityResult hands the picked URI string to the view model. Depending
 * on DeviceFeatures, the ringing row may first show a dialog that offers a built-in tone instead.
 */
package com.welsanor.settings.v2.categories

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.welsanor.settings.preference.NormalPreference
import com.welsanor.settings.preference.PushModePreference
import com.welsanor.settings.v2.RootSettingsCategoryActivity
import welsanor.com.root.R
import unnamed.DeviceFeatures
import unnamed.RootSettingsViewModel

class NotificationsSettingFragment(viewModel: RootSettingsViewModel? = null) : PreferenceFragmentCompat() {

    // Recreated by the framework with no arguments, the fragment takes the view model of its activity.
    private val viewModel: RootSettingsViewModel by lazy { viewModel ?: (requireActivity() as RootSettingsCategoryActivity).settingsCategoryViewModel }

    private var soundsPreference: CheckBoxPreference? = null
    private var vibratePreference: CheckBoxPreference? = null
    private var notificationTonePreference: NormalPreference? = null
    private var ringingTonePreference: NormalPreference? = null

    /**
     * Item 0 stores a fixed key naming the built-in tone instead of a URI; any other item opens
     * the system picker for a ringing tone.
     */
    private fun showRingtoneDialog() {
        AlertDialog.Builder(requireContext())
                .setTitle(R.string.ringing_tone)
                .setItems(R.array.tone_selection) { dialog, which ->
                    // The first item selects the built-in ringing tone
                    if (which == 0) {
                        viewModel.setRingingTone("com.welsanor.settings.RootSettingsPresenter.WELSANOR_RINGING_TONE")
                    } else {
                        launchRingtonePicker()
                    }
                }
                .show()
    }

    /**
     * The ringing tone row is left out, so it stays enabled whatever the mode.
     */
    private fun setPreferencesEnabled(enabled: Boolean) {
        soundsPreference?.isEnabled = enabled
        vibratePreference?.isEnabled = enabled
        notificationTonePreference?.isEnabled = enabled
    }

    private fun bindClickListeners() {
        notificationTonePreference!!.setOnPreferenceClickListener {
            val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
            intent.putExtra(
                    RingtoneManager.EXTRA_RINGTONE_TYPE,
                    RingtoneManager.TYPE_NOTIFICATION)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                    getString(R.string.select_notification_tone))
            // A null existing URI opens the picker with nothing preselected.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, null as Parcelable?)
            // Request code 98 must match the branch in onActivityResult that stores a notification
            // tone.
            startActivityForResult(intent, 98)
            // Returning true marks the click as handled.
            true
        }
        ringingTonePreference!!.setOnPreferenceClickListener {
            // With the system picker the dialog is skipped, so the built-in tone is not offered
            // there.
            if (DeviceFeatures.useSystemRingtonePicker()) {
                launchRingtonePicker()
            } else {
                showRingtoneDialog()
            }
            true
        }
    }

    private fun launchRingtonePicker() {
        val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE)
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.select_ringing_tone))
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, null as Parcelable?)
        // Request code 99 routes the result to the ringing-tone branch of onActivityResult.
        startActivityForResult(intent, 99)
    }

    private fun setRingingToneSummary(text: String) {
        ringingTonePreference?.summary = text
    }

    private fun setNotificationToneSummary(text: String) {
        notificationTonePreference?.summary = text
    }

    private fun getPreferencesXml(): Int {
        return R.xml.notifications_preferences
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(getPreferencesXml())
    }

    /**
     * super.onCreate inflates the XML through onCreatePreferences, so the lookups must follow it;
     * a key missing from the XML leaves its field null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        soundsPreference = findPreference<Preference>(getString(R.string.pref_sounds)) as CheckBoxPreference?
        vibratePreference = findPreference<Preference>(getString(R.string.pref_vibrate)) as CheckBoxPreference?
        notificationTonePreference = findPreference<Preference>(getString(R.string.pref_notification_tone)) as NormalPreference?
        ringingTonePreference = findPreference<Preference>(getString(R.string.pref_ringing_tone)) as NormalPreference?
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindClickListeners()
        // These observers update the summaries whenever the view model publishes a title,
        // including the ones refreshPreferenceStates asks for.
        viewModel.getRingtoneTitle().observe(viewLifecycleOwner) { title -> setNotificationToneSummary(title!!) }
        viewModel.getRingingToneTitle().observe(viewLifecycleOwner) { title -> setRingingToneSummary(title!!) }
        refreshPreferenceStates()
    }

    override fun onResume() {
        super.onResume()
        // Push mode is switched on its own screen: the row shows the state again on return.
        findPreference<PushModePreference>("preference_push_mode_setting")?.refreshState()
    }

    private fun refreshPreferenceStates() {
        // Rows follow simple mode: when it is on they are enabled and the notification tone title
        // is reloaded; when off they are disabled and only the ringing title is reloaded.
        setPreferencesEnabled(viewModel.isSimpleModeEnabled())
        if (viewModel.isSimpleModeEnabled()) {
            viewModel.updateRingtoneTitle()
        }
        viewModel.updateRingingToneTitle()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker, or any request code other than 98 and 99, changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            var uri: Uri? = null
            when (requestCode) {
                98 -> {
                    uri = data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                    // A null URI, which the picker returns when silent is chosen, keeps the stored
                    // tone.
                    if (uri != null) {
                        viewModel.setNotificationTone(uri.toString())
                    }
                }
                99 -> {
                    uri = data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                    if (uri != null) {
                        viewModel.setRingingTone(uri.toString())
                    }
                }
            }
        }
    }
}
