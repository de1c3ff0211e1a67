/*
 * On each new first value, passes owner.combine of it and the second's current value to
 * updateMergedValue, and does nothing while the second is null.
 */
package com.welsanor.call.utils

import unnamed.MergerLiveData

class FirstSourceOnActive(
        private val owner: MergerLiveData.Two<Any?, Any?, Any?>
) : (Any?) -> Unit {
    override fun invoke(newFirst: Any?) {
        val combine = owner.combine

        val b = owner.second.value ?: return

        owner.updateMergedValue(owner.output, combine(newFirst, b))
    }
}
