/*
 * Shows push-to-talk settings from an XML resource and links them to the shared settings view
 * model. The base class's onCreate calls onCreatePreferences, so the preference lookups that
 * follow super.onCreate find the inflated items. onViewCreated then either hides the whole section
 * or installs change listeners. It also observes the PTT switch to show or hide the headset option
 * and asks the view model to reload the do-not-disturb state. Setup assumes all three keys exist
 * in the XML.
 */
package com.welsanor.settings.v2.categories

import android.os.Bundle
import android.view.View

import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.welsanor.settings.v2.RootSettingsCategoryActivity

import welsanor.com.root.R

import unnamed.DeviceFeatures
import kotlin.jvm.internal.FunctionAdapter
import unnamed.Logger2
import androidx.lifecycle.Observer
import unnamed.RootSettingsViewModel

class PTTSettingFragment(viewModel: RootSettingsViewModel? = null) : PreferenceFragmentCompat() {

    // Recreated by the framework with no arguments, the fragment takes the view model of its activity.
    private val viewModel: RootSettingsViewModel by lazy { viewModel ?: (requireActivity() as RootSettingsCategoryActivity).settingsCategoryViewModel }

    private fun setupPushToTalkPreferences() {
        // With PTT unsupported on the device or no PTT group, the category and both options are
        // hidden and no change listeners are installed.
        if (!DeviceFeatures.isPttAvailable(requireContext())
                || !viewModel.hasPttGroup()
        ) {
            pttCategory!!.setVisible(false)
            pushToTalkDnd!!.setVisible(false)
            controlledWithHeadset!!.setVisible(false)
            return
        }

        // Returning true lets the preference store the new value. Turning do-not-disturb on also
        // unchecks headset control, unless the device keeps headset control always on.
        pushToTalkDnd!!.setOnPreferenceChangeListener { preference, newValue ->
            run {
                Logger2.log("PushToTalk DND newValue: $newValue")
                val isChecked = newValue as Boolean
                viewModel.setPushToTalkDnd(isChecked, requireActivity())
                if (isChecked && !DeviceFeatures.isHeadsetControlAlwaysOn())
                    controlledWithHeadset!!.isChecked = false
            }
            true
        }
        pushToTalkDnd!!.setVisible(true)

        controlledWithHeadset!!.setOnPreferenceChangeListener { preference, newValue ->
            run {
                Logger2.log("PushToTalk Control With Headset newValue: $newValue")
                // Each toggle of headset control is passed straight to the view model with the new
                // state and the activity.
                viewModel.sendPushToTalkBroadcasts(newValue as Boolean, requireActivity())
            }
            true
        }
        if (DeviceFeatures.isHeadsetControlAlwaysOn()) {
            // Setting isChecked directly does not go through the change listener, so no broadcast
            // is sent here. Hiding the switch keeps the user from turning it off.
            controlledWithHeadset!!.isChecked = true
            controlledWithHeadset!!.setVisible(false)
        }
    }

    private var pttCategory: PreferenceCategory? = null
    private var pushToTalkDnd: Preference? = null
    private var controlledWithHeadset: SwitchPreference? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupPushToTalkPreferences()
        viewModel.getPttSwitch().observe(viewLifecycleOwner, FunctionObserver {
            // On always-on devices the switch stays hidden whatever the PTT switch reports;
            // otherwise its visibility follows the observed Boolean.
            if (!DeviceFeatures.isHeadsetControlAlwaysOn()) {
                controlledWithHeadset!!.setVisible((it as Boolean))
            }
        })
        // Runs after the observer is registered, so whatever the view model emits from the stored
        // preferences reaches this view.
        viewModel.refreshPttDndFromPreferences()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(preferencesResource())
    }

    private fun preferencesResource(): Int {
        return R.xml.ptt_preferences
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each lookup returns null if the key is missing from ptt_preferences, and the later
        // non-null assertions would then throw.
        pttCategory = findPreference("preference_category_ptt")
        pushToTalkDnd = findPreference("preference_push_to_talk_dnd")
        controlledWithHeadset = findPreference("preference_push_to_talk_controlled_with_headset")
    }

    // Wraps a Kotlin function so it can be registered as a LiveData observer.
    class FunctionObserver(private val function: Function1<Any?, Unit>) : Observer<Any?>, FunctionAdapter {
        override fun onChanged(it: Any?) {
            function.invoke(it)
        }

        override fun getFunctionDelegate() = function

        /**
         * Equality rests only on the wrapped function, so two wrappers around the same lambda are
         * equal and hash alike.
         */
        override fun equals(other: Any?): Boolean {
            return when {
                other !is Observer<*> -> false
                other !is FunctionAdapter -> false
                else -> functionDelegate == other.functionDelegate
            }
        }

        override fun hashCode(): Int {
            return functionDelegate.hashCode()
        }
    }
}
