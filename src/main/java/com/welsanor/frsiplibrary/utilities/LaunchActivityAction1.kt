package com.welsanor.frsiplibrary.utilities

import android.content.Intent

/**
 * An (Intent) -> Unit action that leaves the intent unchanged.
 */
object LaunchActivityAction1 : (Intent) -> Unit {
    override fun invoke(born: Intent) {
        // no extra intent setup
    }
}
