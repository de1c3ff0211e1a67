/*
 * Emits a pair of both sources' latest values whenever either changes, with a side that has not
 * been set yet appearing as null.
 */
package com.welsanor.call.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

class CombineMediatorLiveData<A, B>(firstLiveData: LiveData<A>, secondLiveData: LiveData<B>) : MediatorLiveData<Pair<A?, B?>>() {

    init {
        addSource(firstLiveData) { setValue(it to secondLiveData.value) }
        addSource(secondLiveData) { setValue(firstLiveData.value to it) }
    }
}
