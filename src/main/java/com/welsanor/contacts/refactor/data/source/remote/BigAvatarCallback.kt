/*
 * Wraps an AvatarCallback as a FrsipApplication.LogoutCallback for getAvatar's image loads.
 * Success logs and calls onComplete; failure only logs, so the wrapped callback never hears of it.
 */
package com.welsanor.contacts.refactor.data.source.remote

import com.welsanor.frsiplibrary.applications.FrsipApplication
import unnamed.AvatarLoader.AvatarCallback
import unnamed.Logger2

class BigAvatarCallback(private val callback: AvatarCallback) : FrsipApplication.LogoutCallback {
    override fun onFailure() {
        Logger2.debug("Avatar failed to fetch")
    }

    override fun onSuccess() {
        Logger2.debug("Avatar fetched successfully.")
        callback.onComplete()
    }
}
