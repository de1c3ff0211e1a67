package com.welsanor.virtualmeeting.base

import androidx.databinding.Observable

/**
 * An object that takes property-change callbacks and may hand its notifications on to a delegator.
 */
interface INotifiableObservable {
    fun addOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback)

    fun setDelegator(delegator: INotifiableObservable)
}
