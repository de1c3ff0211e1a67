/*
 * Implements the profile store by forwarding profile deletion and listing straight to the shared
 * database handler and returning its results unchanged.
 */
package com.welsanor.frsiplibrary.activities.profile

import android.content.Context
import com.welsanor.frsiplibrary.profile.DatabaseHandler
import com.welsanor.frsiplibrary.profile.LoginCredentials
import unnamed.ProfileStore

class DatabaseProfileHandler(val context: Context) : ProfileStore {
    /**
     * Resolved on the first profile call, so constructing this class never calls getInstance.
     */
    private val databaseHandler by lazy { DatabaseHandler.getInstance(context) }

    override fun deleteProfiles(profiles: List<LoginCredentials>): Int {
        return databaseHandler.deleteProfiles(profiles)
    }

    override fun getAllProfiles(): MutableList<LoginCredentials> {
        return databaseHandler.getAllProfiles()
    }
}
