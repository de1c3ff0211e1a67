/*
 * Loads the groups a selected user shares, formats a group's participants for display and opens a
 * group's conversation. selectUser passes the id to updateGroups, which fetches on a background
 * thread and posts the list into groups. Every method calls the same repository singleton and uses
 * the held context.
 */
package com.welsanor.messaging.v2.mutual.groups

import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.data.Group
import com.welsanor.messaging.v2.data.source.MessageRepository
import com.welsanor.messaging.v2.message.list.MessageListActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MutualGroupsViewModel(val context: Context) : ViewModel() {
    val repository = MessageRepository.getInstance(context)

    var userId = MutableLiveData(0L)
    val groups = MutableLiveData<List<Group>>()

    fun selectUser(id: Long) {
        userId = MutableLiveData(id)
        userId.value?.let {
            updateGroups(it)
        }
    }

    /**
     * The query runs on Dispatchers.IO inside viewModelScope, so the job is cancelled when the
     * ViewModel is cleared. postValue is used because the result arrives off the main thread.
     */
    fun updateGroups(userId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            groups.postValue(repository.getGroupsByUserUid(userId))
        }
    }

    /**
     * Names are joined with ", " in repository order, and the current user is shown as the
     * R.string.you text, giving for example "Ana, <you>, Ben".
     */
    suspend fun getParticipantsForGroup(groupId: Long): String {
        return repository.getParticipants(groupId).joinToString(", ") {
            if (it.user.isSelf(context))
                context.getString(R.string.you)
            else
                it.user.getName(context)
        }
    }

    fun openConversation(groupId: Long) {
        val intent = Intent(context, MessageListActivity::class.java).apply {
            putExtra(
                "com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID",
                "")
            putExtra(
                "conversation_detail",
                repository.getConversationByGroupAsync(groupId)
            )
        }
        context.startActivity(intent)
    }
}
