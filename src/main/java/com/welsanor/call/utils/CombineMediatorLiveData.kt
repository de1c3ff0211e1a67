package com.welsanor.call.utils

import androidx.lifecycle.LiveData
import unnamed.br2

class CombineMediatorLiveData<A, B>(firstLiveData: LiveData<A>, secondLiveData: LiveData<B>) : br2<Pair<A?, B?>>() {

    /**
     * Either source emitting pairs its value with the other's current value, which may be null.
     */
    init {
        r(firstLiveData) { q(it to secondLiveData.value) }
        r(secondLiveData) { q(firstLiveData.value to it) }
    }
}
