/*
 * Loads the group list through ConferenceRepository and holds the user's choice for
 * InviteGroupActivity. loadGroups raises loading, then the repository callback publishes the list
 * on success and clears loading on either outcome. selectGroup posts the chosen group, which the
 * activity observes in order to close itself.
 */
package com.welsanor.meetMe.conference.details.participants.invite

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsanor.meetMe.data.source.ConferenceRepository
import com.welsanor.meetMe.network.GroupListRequester
import kotlinx.coroutines.launch
import com.welsanor.messaging.v2.data.Group
import unnamed.Logger2

/**
 * ViewModel for group list and group selection.
 */
class InviteGroupViewModel(context: Application) : ViewModel() {
    private val repository: ConferenceRepository = ConferenceRepository.getInstance(context)
    /**
     * Private and mutable, exposed read-only as groupsLiveData so only this class publishes lists.
     */
    private val groups = MutableLiveData<List<Group>>()
    val groupsLiveData: LiveData<List<Group>> = groups
    val loading = MutableLiveData<Boolean>()
    val selectedGroup = MutableLiveData<Group>()

    init {
        // A fetch starts as soon as the view model is built, so the spinner shows on first open
        // without a pull.
        loadGroups()
    }

    fun loadGroups() {
        viewModelScope.launch {
            loading.value = true
            repository.fetchConferenceList(object : GroupListRequester.GroupListCallback {
                // On error the previous list stays published; only the spinner stops.
                override fun onError(errorMsg: String) {
                    loading.value = false
                }

                override fun onSuccess(groupList: ArrayList<Group>) {
                    groups.value = groupList
                    loading.value = false
                }
            })
        }
    }

    fun selectGroup(group: Group) {
        Logger2.log("Select Group")
        selectedGroup.value = group
    }
}
