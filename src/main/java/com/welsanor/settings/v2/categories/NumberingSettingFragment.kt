/*
 * Shows the numbering settings screen and connects its four preferences to a shared settings view
 * model. During super.onCreate, onCreatePreferences inflates the XML, and onCreate then looks up
 * the preferences. onViewCreated binds the click handlers and observes view model LiveData for as
 * long as the view exists. The current status summary starts from shared preferences and later
 * status updates overwrite it. The simple-mode flag enables or disables the other three entries,
 * and a forward update in progress shows an indefinite loading snackbar.
 */
package com.welsanor.settings.v2.categories

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.welsanor.messaging.v2.migration.MessageMigration
import com.welsanor.settings.preference.NormalPreference
import com.welsanor.settings.v2.RootSettingsCategoryActivity
import com.google.android.material.snackbar.Snackbar
import welsanor.com.root.R
import unnamed.RootSettingsViewModel

class NumberingSettingFragment(viewModel: RootSettingsViewModel? = null) :
    PreferenceFragmentCompat() {

    // Recreated by the framework with no arguments, the fragment takes the view model of its activity.
    private val viewModel: RootSettingsViewModel by lazy { viewModel ?: (requireActivity() as RootSettingsCategoryActivity).settingsCategoryViewModel }
    private lateinit var currentStatusPreference: NormalPreference
    private lateinit var todaySchedulePreference: Preference
    private lateinit var timeslotPreference: Preference
    private lateinit var statusPreference: Preference
    /**
     * Created on the first setLoadingVisible call and reused for every later show or dismiss.
     */
    private var loadingSnackbar: Snackbar? = null

    private fun onTimeslotClicked(preference: Preference): Boolean {
        startActivity(Intent(requireContext(), viewModel.timeslotActivityClass))
        // Returning false reports the click as unhandled, so the preference framework's own click
        // handling still runs afterwards.
        return false
    }

    private fun onStatusClicked(preference: Preference): Boolean {
        startActivity(Intent(requireContext(), viewModel.statusActivityClass))
        return false
    }


    private fun getPreferenceResource(): Int {
        return R.xml.numbering_preference
    }

    /**
     * Builds the snackbar only once, with a ProgressBar added inside its layout, then shows or
     * dismisses that same instance.
     */
    @SuppressLint("RestrictedApi")
    private fun setLoadingVisible(loading: Boolean) {

        loadingSnackbar.let {
            if (it == null) {
                loadingSnackbar =
                    Snackbar.make(
                        requireView(),
                        R.string.loading_schedule_please_wait,
                        Snackbar.LENGTH_INDEFINITE
                    )
                (loadingSnackbar?.view as Snackbar.SnackbarLayout).addView(ProgressBar(requireContext()))
            }
        }

        // The snackbar is only shown while loading and no message migration is running
        if (loading && !MessageMigration.migrationRunning.value!!) loadingSnackbar?.show() else
            loadingSnackbar?.dismiss()

    }

    /**
     * Shows the contact id as the summary, clears pttAllowed and re-enables the entry.
     */
    private fun setCurrentStatus(contactId: String?, message: String?) {
        currentStatusPreference.summary = contactId
        viewModel.pttAllowed.value = false
        currentStatusPreference.isEnabled = true
    }

    private fun setCurrentStatusFromIndex(selectedId: String) {
        try {
            // The names list is indexed by the id's position in the ids list. For example, ids [a,
            // b, c] with names [Ann, Bob, Cy] and selectedId "b" give index 1, so the summary
            // becomes "Bob". An unknown id gives index -1. That case, null lists and failed casts
            // all throw here and are caught below, so the summary is left unchanged.
            val contactsIds = viewModel.contactIds.value as ArrayList<CharSequence>?
            val contactsNames = viewModel.getContactNames().value as ArrayList<CharSequence>?
            val contactName = contactsNames?.get(contactsIds?.indexOf(selectedId)!!)
            currentStatusPreference.summary = contactName
            viewModel.pttAllowed.value = false
            currentStatusPreference.isEnabled = true
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun setActionBarTitle(title: String) {
        // Nothing happens when the activity has no support action bar.
        val activity: AppCompatActivity? = requireContext() as AppCompatActivity?
        val actionBar: ActionBar? = activity?.getSupportActionBar()
        actionBar?.setTitle(title)
    }

    private fun bindPreferenceClicks() {
        currentStatusPreference.setOnPreferenceClickListener(::onCurrentStatusClicked)
        todaySchedulePreference.setOnPreferenceClickListener(::onTodayScheduleClicked)
        timeslotPreference.setOnPreferenceClickListener(::onTimeslotClicked)
        statusPreference.setOnPreferenceClickListener(::onStatusClicked)
    }

    private fun onCurrentStatusClicked(preference: Preference): Boolean {
        // The status fragment receives this same view model. The back stack entry lets Back return
        // to this screen.
        requireActivity().supportFragmentManager
            .beginTransaction()
            .replace(R.id.flContainer, NumberingStatusFragment(viewModel))
            .addToBackStack(null)
            .commit()
        return false
    }

    private fun onTodayScheduleClicked(preference: Preference): Boolean {
        startActivity(Intent(requireContext(), viewModel.todayScheduleActivityClass))
        return false
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The category's value is a string resource id.
        val title = getString(RootSettingsCategoryActivity.Category.NUMBERING.value)
        setActionBarTitle(title)
        bindPreferenceClicks()
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Uses the stored value, or the "select status" text if none is saved. Observers below may
        // replace it.
        currentStatusPreference.summary =
            sharedPreferences.getString("preference_current_status", getString(R.string.select_status))
        // Observing with viewLifecycleOwner stops updates once the view is destroyed. The current
        // status entry is not affected by this flag.
        viewModel.simpleModeVisible.observe(viewLifecycleOwner) {
            todaySchedulePreference.isEnabled = it!!
            timeslotPreference.isEnabled = it
            statusPreference.isEnabled = it
        }
        // An empty first value is ignored, so the existing summary stays.
        viewModel.statusPair.observe(viewLifecycleOwner) {
            if (it.first.isNotEmpty())
                setCurrentStatus(it.first, it.second)
        }
        viewModel.simpleModeStatus.observe(viewLifecycleOwner)
        {
           if(it != null)
               setCurrentStatusFromIndex(it)
        }
        viewModel.forwardUpdating.observe(viewLifecycleOwner)
        {
            if (it != null)
                setLoadingVisible(it)
        }

    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(getPreferenceResource())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must come after super.onCreate, which inflates the XML through onCreatePreferences.
        // A missing key throws here.
        currentStatusPreference = findPreference("preference_current_status")!!
        todaySchedulePreference = findPreference("preference_today_schedule")!!
        timeslotPreference = findPreference("preference_timeslot")!!
        statusPreference = findPreference("preference_status")!!
    }

}
