/*
 * Backs a search screen by turning one query string into three repository-backed result streams
 * that re-query whenever the query changes. Each `switchMap` swaps in a fresh repository
 * `LiveData` per query. `messageResults` searches inside one conversation when an id is set and
 * otherwise searches groups. `mediator` merges `nameResults` and `userResults` into one
 * date-sorted list, but only while no conversation is selected. It stays unwired, and so never
 * emits, until `updateConversationId` is called.
 */
package com.welsanor.messaging.v2.search

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.source.MessageDataSource
import kotlinx.coroutines.launch

class SearchViewModel(private val repository: MessageDataSource) : ViewModel() {

    private val mutableQuery = MutableLiveData<String>("")
    val query: LiveData<String> = mutableQuery

    val nameResults = Transformations.switchMap(query) { query ->
        repository.searchUserByKeyword(query)
    }

    val userResults = Transformations.switchMap(query) { query ->
        repository.searchMessageByKeyword(query)
    }

    var conversationId = NO_ID
        private set

    /**
     * `conversationId` is read only when the query changes, so after `updateConversationId` this
     * stream still shows the old scope until the next `setQuery`.
     */
    val messageResults = Transformations.switchMap(query) { query ->
        val datasource = if (isConversationSelected()) {
            repository.searchMessageByKeywordInConversation(query, conversationId)
        } else {
            repository.searchGroupByKeyword(query)
        }

        // Keep only the results that are attached to a conversation.
        Transformations.switchMap(datasource) {
            MutableLiveData(it.filter { conversation -> conversation.conversation != null })
        }
    }

    val results = messageResults

    /**
     * Both sources are always removed first, because `MediatorLiveData.addSource` throws if the
     * same source is re-added with a different observer. Repeated calls therefore never stack
     * observers.
     */
    fun addOrRemoveConversationSources() {
        if (isConversationSelected()) {
            mediator.removeSource(nameResults)
            mediator.removeSource(userResults)
        } else {
            mediator.removeSource(nameResults)
            mediator.removeSource(userResults)
            // Either source firing re-merges the latest values of both, so a source that has not
            // emitted yet contributes nothing.
            mediator.addSource(nameResults) {
                mediator.value = mergeConversations(nameResults.value, userResults.value)
            }
            mediator.addSource(userResults) {
                mediator.value = mergeConversations(nameResults.value, userResults.value)
            }
        }
    }
    val mediator = MediatorLiveData<List<ConversationDetails>>()

    /**
     * Concatenates without removing duplicates, so a conversation found by both searches appears
     * twice. A null list counts as empty.
     */
    fun mergeConversations(
        nameResults: List<ConversationDetails>?,
        userResults: List<ConversationDetails>?
    ): List<ConversationDetails> {
        val conversations = mutableListOf<ConversationDetails>()
        nameResults?.let { conversations.addAll(it) }
        userResults?.let { conversations.addAll(it) }

        if (conversations.size > 1) conversations.sortWith(ConversationDateComparator())

        return conversations
    }

    fun populateNames() {
        viewModelScope.launch {
            repository.populateNames()
        }
    }

    // Newest display message first.
    private class ConversationDateComparator : Comparator<ConversationDetails> {
        /**
         * Arguments are swapped to get a descending order. For dates 5 and 9, `compare(5, 9)` is
         * `compareValues(9, 5)`, which is positive, so 9 sorts first. A null date compares lowest
         * and so lands last.
         */
        override fun compare(first: ConversationDetails, second: ConversationDetails): Int {
            return compareValues(
                second.displayMessage?.message?.dateTime,
                first.displayMessage?.message?.dateTime
            )
        }

    }

    companion object {
        val NO_ID = -1L
    }

    private fun isConversationSelected() = conversationId != NO_ID

    fun updateConversationId(id: Long) {
        conversationId = id
        addOrRemoveConversationSources()
    }

    fun setQuery(userInput: String) {
        mutableQuery.value = userInput
    }
}
