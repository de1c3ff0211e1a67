package com.welsanor.messaging.v2.models

import androidx.lifecycle.MutableLiveData

class DraftLiveData : MutableLiveData<String?>() {

    object HOLDER {
        val INSTANCE = DraftLiveData()
    }

    companion object {

        /**
         * Lazy delegate hands out the single HOLDER instance on first access.
         */
        val instance: DraftLiveData by lazy { HOLDER.INSTANCE }
    }
}
