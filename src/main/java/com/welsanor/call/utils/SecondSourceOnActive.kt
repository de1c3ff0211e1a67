/*
 * On each new second value, passes owner.combine of the first's current value and it to
 * updateMergedValue, and does nothing while the first is null.
 */
package com.welsanor.call.utils

import unnamed.MergerLiveData

class SecondSourceOnActive(
        private val owner: MergerLiveData.Two<Any?, Any?, Any?>
) : (Any?) -> Unit {
    override fun invoke(newSecond: Any?) {
        val combine = owner.combine

        val a = owner.first.value ?: return

        owner.updateMergedValue(owner.output, combine(a, newSecond))
    }
}
