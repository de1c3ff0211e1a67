package com.welsanor.messaging.v2.models

import androidx.lifecycle.MutableLiveData

class DraftLiveData : MutableLiveData<String?>() {

    object HOLDER {
        val INSTANCE = DraftLiveData()
    }

    companion object {

        /**
         * Hands out the single HOLDER instance, created on first access.
         */
        fun getInstance(): DraftLiveData = HOLDER.INSTANCE
    }
}
