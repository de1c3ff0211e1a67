/*
 * Runs a favorite change through a background update and reports on it. localUpdate records the
 * current favorite value and sets updating to true, then runs the update built from the contact on
 * a coroutine. On failure it posts a message event and flips the caller's isFavorite back. It then
 * clears updating on the main thread. lastFavorite keeps the value seen at the start until reset
 * clears it.
 */
package com.welsanor.contacts.refactor

import com.welsanor.contacts.R
import com.welsanor.frsiplibrary.network.retro.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.PhonebookContact as Contact
import unnamed.Event
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.LiveData

object FavoriteContactSyncState {

    private val mutableUpdating = MutableLiveData<Boolean>()
    val updating: LiveData<Boolean>
        get() = mutableUpdating

    private val mutableMessageEvent = MutableLiveData<Event<Int>>()
    val messageEvent: LiveData<Event<Int>>
        get() = mutableMessageEvent

    var lastFavorite: Boolean? = null
        private set

    fun localUpdate(
        contact: Contact?,
        defaultUpdate: (Contact) -> suspend () -> Result<Boolean>,
        isFavorite: MutableLiveData<Boolean>
    ) {
        lastFavorite = isFavorite.value
        mutableUpdating.value = true
        // A new scope is created on each call, and nothing here cancels it.
        val scope = CoroutineScope(Job() + Dispatchers.Default)
        scope.launch {
            contact?.let {
                val result = defaultUpdate(it).invoke()
                // An ERROR status or a SUCCESS whose data is false counts as failure; SUCCESS with
                // null data counts as success.
                if ((result.status == Result.Status.SUCCESS && !(result.data ?: true)) ||
                    result.status == Result.Status.ERROR
                ) {
                    // LiveData.value may only be set on the main thread, so the code switches
                    // there from Dispatchers.Default.
                    withContext(Dispatchers.Main) {
                        mutableMessageEvent.value = Event(R.string.favorite_failed_message)
                        // Undoes the optimistic toggle, e.g. true goes back to false; a null value
                        // stays null.
                        isFavorite.value = isFavorite.value?.not()
                    }
                }
            }
            // Also runs when contact is null or the update succeeded, so updating returns to
            // false.
            withContext(Dispatchers.Main) {
                mutableUpdating.value = false
            }
        }
    }

    /** Forgets the direction of the last favorite change once its progress has been shown. */
    fun reset() {
        lastFavorite = null
    }
}
