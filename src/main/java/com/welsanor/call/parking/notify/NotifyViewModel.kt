/*
 * Builds the contact-picker tab set from device feature checks and turns each tab selection into a
 * configuration lambda for a ContactListViewModel. setupTabs must run first: it creates the tabs
 * that onTabSelected compares against and posts the visible subset to visibleTabs. Each setup
 * method posts an Event carrying a lambda to listSetup. That lambda runs only when the receiver
 * applies it to a list model. At that point it reads contactListState, and for the corporate list
 * it also reaches the repository.
 */
package com.welsanor.call.parking.notify

import android.app.Activity
import android.app.Application
import com.welsanor.contacts.R
import com.welsanor.contacts.refactor.data.source.ContactsRepository
import com.welsanor.contacts.refactor.list.ContactListViewModel
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.google.android.material.tabs.TabLayout
import androidx.lifecycle.AndroidViewModel
import unnamed.ContactChooserListener
import unnamed.ContactUtils
import unnamed.DeviceFeatures
import unnamed.Event
import unnamed.Logger2
import androidx.lifecycle.MutableLiveData

class NotifyViewModel(application: Application) : AndroidViewModel(application) {

    private val application: Application = getApplication()
    /**
     * Created on first access, which happens only when the corporate list's query factories are
     * invoked.
     */
    private val contactsRepository: ContactsRepository by lazy { ContactsRepository.createInstance(application as FrsipApplication, application) }

    /**
     * Null until setupTabs runs. Each call replaces all three tabs, so tabs from an earlier call
     * no longer match in onTabSelected.
     */
    private var frsipContactsTab: TabLayout.Tab? = null
    private var phoneContactsTab: TabLayout.Tab? = null
    private var corporateTab: TabLayout.Tab? = null

    val searchQuery: MutableLiveData<String> = MutableLiveData()
    val listSetup: MutableLiveData<Event<(ContactListViewModel) -> Unit>> = MutableLiveData()
    val visibleTabs: MutableLiveData<ArrayList<TabLayout.Tab>> = MutableLiveData()
    /**
     * Read when a posted lambda runs, not when it is posted, so a later assignment still reaches a
     * list whose setup has not yet been applied.
     */
    var contactListState: ContactChooserListener? = null

    fun clearSearch() {
        searchQuery.setValue("")
    }

    /**
     * True only when the corporate directory is enabled and every other feature check below is
     * false. The non-short-circuit `and` means every
     * check runs each time.
     */
    private fun shouldShowCorporateTab(): Boolean {
        return !DeviceFeatures.isTablet() and
                !DeviceFeatures.isWebRtcOnly() and
                !DeviceFeatures.isPhoneCallingEnabled(application) and
                !DeviceFeatures.isVoipEnabled(application) and
                DeviceFeatures.isCorporateDirectoryEnabled(application) and
                !DeviceFeatures.isFrsipEnabled(application)
    }

    /**
     * Uses the same two checks that shouldShowCorporateTab requires to be false, so the corporate
     * tab is never shown without the phone tab.
     */
    fun shouldShowPhoneTab(): Boolean {
        return !DeviceFeatures.isPhoneCallingEnabled(application) and
                !DeviceFeatures.isVoipEnabled(application)
    }

    fun setupTabs(tabLayout: TabLayout) {
        frsipContactsTab = tabLayout.newTab().setText(R.string.frsip_contacts)
        phoneContactsTab = tabLayout.newTab().setText(R.string.phone_contacts)
        corporateTab = tabLayout.newTab().setText(R.string.corporate)

        // Order is fixed as contacts, phone, corporate. Example: with contacts enabled and no
        // phone calling, VoIP or corporate directory, the list is [contacts, phone].
        val tabs = arrayListOf<TabLayout.Tab>().apply {
            frsipContactsTab?.also { if (ContactUtils.isContactsEnabled(application)) add(it) }
            phoneContactsTab?.also { if (shouldShowPhoneTab()) add(it) }
            corporateTab?.also { if (DeviceFeatures.isCorporateDirectoryEnabled(application) && shouldShowCorporateTab()) add(it) }
        }

        visibleTabs.setValue(tabs)
    }

    fun onTabSelected(activity: Activity, tab: TabLayout.Tab?) {
        // A null tab is ignored, and a tab not created by the latest setupTabs call is only
        // logged.
        tab?.also {
            when {
                it == frsipContactsTab -> setupContactList(activity)
                it == phoneContactsTab -> setupNativeList(activity)
                it == corporateTab -> setupCorporateList(activity)
                else -> Logger2.log("Invalid state of tab")
            }
        }
    }

    private fun applyContactListState(model: ContactListViewModel) {
        contactListState?.also(model::setContactChooserListener)
    }

    fun setupContactList(activity: Activity): Boolean {
        listSetup.setValue(Event { listViewModel ->
            applyContactListState(listViewModel)
        })

        return true
    }

    fun setupCorporateList(activity: Activity): Boolean {
        listSetup.setValue(Event { listViewModel ->
            listViewModel.setDefaultQueryFactory { forceFetch -> suspend { contactsRepository.getCorporateContacts(forceFetch) } }
            listViewModel.setSearchQueryFactory { search -> suspend { contactsRepository.searchCorporateContacts(search) } }
            listViewModel.setSelectionMode(true)
            applyContactListState(listViewModel)
        })

        return true
    }

    fun setupNativeList(activity: Activity): Boolean {
        listSetup.setValue(Event { listViewModel ->
            listViewModel.setNativeSource(true)
            applyContactListState(listViewModel)
        })

        return true
    }
}
