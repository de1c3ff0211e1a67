/*
 * Wraps Logger2.debug as a function object that logs its string argument.
 */
package com.welsanor.virtualmeeting

import unnamed.Logger2

private object PrintDebug: (String) -> Unit {
    override fun invoke(out: String)
        = Logger2.debug(out)
}
