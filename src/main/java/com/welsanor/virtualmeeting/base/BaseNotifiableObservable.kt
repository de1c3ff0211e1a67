/*
 * Keeps data-binding property-change callbacks in a registry created on first use, and stores a
 * delegator supplied by the caller.
 */
package com.welsanor.virtualmeeting.base

import androidx.databinding.Observable
import androidx.databinding.PropertyChangeRegistry

class BaseNotifiableObservable : INotifiableObservable {
    private var delegator: INotifiableObservable? = null

    /**
     * Lazy, so an instance with no callbacks never builds a registry.
     */
    private val changeRegistryProperty = lazy { PropertyChangeRegistry() }

    fun getChangeRegistry(): PropertyChangeRegistry = changeRegistryProperty.value

    override fun addOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        getChangeRegistry().add(callback)
    }

    override fun setDelegator(delegator: INotifiableObservable) {
        this.delegator = delegator
    }

    companion object
}
