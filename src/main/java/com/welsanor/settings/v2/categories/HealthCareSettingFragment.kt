/*
 * Shows the health-care settings screen and keeps its presence rows in step with a
 * RootSettingsViewModel. onCreate looks up the mute-alert switch, the presence list and the stored
 * reason text once the XML is inflated. onViewCreated then routes list picks to the view model and
 * observes its LiveData for enabled states, reason prompts, reported statuses and loading. The
 * list never saves a pick by itself: its value and summary change only after the view model
 * accepts a status or reports one back. onResume asks the view model to start presence handling
 * each time the screen returns.
 */
package com.welsanor.settings.v2.categories

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.welsanor.messaging.v2.migration.MessageMigration
import com.welsanor.settings.preference.DialogListPreference
import com.welsanor.settings.v2.RootSettingsCategoryActivity
import com.google.android.material.snackbar.Snackbar
import welsanor.com.root.R
import unnamed.RootSettingsViewModel

/**
 * When no view model is passed, first use of viewModel casts the host activity to
 * RootSettingsCategoryActivity, so the fragment must be attached to that activity by then.
 */
class HealthCareSettingFragment(viewModel: RootSettingsViewModel? = null) : PreferenceFragmentCompat() {

    // Recreated by the framework with no arguments, the fragment takes the view model of its activity.
    val viewModel: RootSettingsViewModel by lazy { viewModel ?: (requireActivity() as RootSettingsCategoryActivity).settingsCategoryViewModel }

    private var muteAlertPreference: SwitchPreference? = null
    private var presenceReasonPreference: EditTextPreference? = null
    private var presencePreference: DialogListPreference? = null
    private var loadingSnackbar: Snackbar? = null

    /**
     * Shows a status the view model reported, e.g. status 1 with reason "Meeting" stores "1" and
     * sets the summary to "<unavailable_presence>: Meeting"; for other statuses the reason is not
     * shown.
     */
    private fun applyPresence(status: Int, reason: String) {
        presencePreference?.value = "$status"
        updatePresenceSummary(reason)
    }

    /**
     * Asks for the unavailable reason, prefilled with the stored one. OK marks the list as "1",
     * stores the typed text and sends both to the view model; closing the dialog any other way
     * changes nothing.
     */
    private fun showReasonDialog() {
        val builder = AlertDialog.Builder(context)
        val inflater = layoutInflater
        val dialogLayout = inflater.inflate(R.layout.preference_layout_default_edit_text, null)
        builder.setView(dialogLayout)
        val editText = dialogLayout.findViewById<View>(android.R.id.edit) as EditText
        editText.setText(presenceReasonPreference!!.text)
        builder.setTitle(R.string.unavailable_reason)
                .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                    val reason = editText.text.toString()
                    presencePreference!!.value = "1"
                    presenceReasonPreference!!.text = reason
                    viewModel.changePresenceStatusWithMessage(1, reason)
                }
        builder.create().show()
    }

    private fun updatePresenceSummary(presenceName: String) {
        // getString needs an attached fragment, so while detached the summary is left as it was.
        if (context == null || activity == null) {
            return
        }
        val preferenceValue = presencePreference!!.value.toString()
        // The reason is appended only when the stored value is the unavailable status "1".
        // That case gives "<unavailable_presence>: <reason>"; any other value shows its list entry
        // alone, or the value itself when the list has no entry for it.
        val summary: String = if (preferenceValue == "1") {
            "${getString(R.string.unavailable_presence)}: $presenceName"
        } else {
            presencePreference!!.entry?.toString() ?: preferenceValue
        }
        presencePreference!!.summary = summary
    }

    private fun getPreferencesXml(): Int {
        return R.xml.health_care_preferences
    }

    /**
     * The snackbar is built on the first call and reused, so the progress bar is added once;
     * requireView means this must run while the view exists. LENGTH_INDEFINITE keeps it up until a
     * call with false dismisses it.
     */
    @SuppressLint("RestrictedApi")
    fun toggleLoadingSnackbar(loading: Boolean) {
        if (loadingSnackbar == null) {
            loadingSnackbar = Snackbar.make(requireView(), R.string.loading_presence, Snackbar.LENGTH_INDEFINITE)
            val contentLay = loadingSnackbar?.view as Snackbar.SnackbarLayout
            val item = ProgressBar(context)
            contentLay.addView(item)
        }
        // The loading bar is only shown while no message migration is running
        if (loading && !MessageMigration.migrationRunning.value!!) {
            loadingSnackbar?.show()
        } else {
            loadingSnackbar?.dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.startHealthCarePresence()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        presencePreference!!.summary = ""
        // Returning false stops the list from saving the pick itself; the value is set only when
        // changePresenceStatus accepts it, and the summary is redone only if a reason text is
        // stored.
        presencePreference?.setOnPreferenceChangeListener { preference, newValue ->
            if(viewModel.changePresenceStatus((newValue as String).toInt()))  {
                presencePreference?.value = newValue.toString()
                presenceReasonPreference?.text?.also { updatePresenceSummary(it) }
            }
            false
        }
        viewModel.getCallForwardVisible().observe(viewLifecycleOwner) { visible -> muteAlertPreference?.isEnabled = visible!! }
        viewModel.getPresenceVisible().observe(viewLifecycleOwner) { visible -> presencePreference?.isEnabled = visible!! }
        // LiveData replays its latest value to each new observer, so the flag is reset after the
        // dialog opens; otherwise recreating the view would prompt again.
        viewModel.getPresenceRefreshed().observe(viewLifecycleOwner) { refreshed ->
            if (refreshed!!) {
                showReasonDialog()
                viewModel.getPresenceRefreshed().value = false
            }
        }
        viewModel.getErrorCodeAndMessage().observe(viewLifecycleOwner) { pair ->
            if(pair!=null)
                applyPresence(
                    pair.first,
                    pair.second
                )
        }
        viewModel.getLoading().observe(viewLifecycleOwner) { loading ->
            if (loading != null) {
                toggleLoadingSnackbar(loading)
            }
        }
        viewModel.updateScreen()
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(getPreferencesXml())
    }

    /**
     * super.onCreate runs onCreatePreferences, which inflates the XML, so the lookups must follow
     * it or they find nothing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        muteAlertPreference = findPreference<Preference>(getString(R.string.pref_mute_healthcare_alert)) as SwitchPreference?
        presenceReasonPreference = findPreference<Preference>(getString(R.string.pref_default_presence_reason)) as EditTextPreference?
        presencePreference = findPreference<Preference>(getString(R.string.pref_default_presence)) as DialogListPreference?
    }
}
