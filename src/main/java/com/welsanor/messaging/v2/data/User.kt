/*
 * Models a chat participant by numeric uid, string id and server name, with optional first and
 * last names. getDisplayName returns the "me" resource for the local account, otherwise getName,
 * which orders stored names and, when they are blank, resolves one through the contact resolver
 * for cross-site users or user settings for local ones. Cross-site and self checks depend on
 * DomainManager's view of the local server.
 */
package com.welsanor.messaging.v2.data

import android.content.Context
import com.welsanor.messaging.R
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.v2.data.source.MessageRepository
import java.io.Serializable
import unnamed.AppUtils
import unnamed.ContactNameResolver
import unnamed.ViewUtils

/**
 * Represent a user, identified by its user id and server
 */
data class User(
    var uid: Long = 0,
    var id: String = "",
    var serverName: String = "",
    var firstName: String = "",
    var lastName: String = "",
    var externalIdentifier: String = "") : Serializable {

    enum class ExternalIdentifier(val prefix: String) {
        NATIVE("native-"),
        SYSTEM("system-")
    }

    constructor(userId: String, serverName: String) : this(
            uid = 0,
            id = userId,
            serverName = serverName,
            firstName = "",
            lastName = "")

    companion object {
        // getEmptyUser returns this one shared instance on every call, built with empty id and
        // server name.
        private val emptyUser = User("", "")

        @JvmStatic
        fun getEmptyUser() = emptyUser
    }

    private fun getIdWithServerNameAsDomain(): String {
        return "$id@$serverName"
    }

    private fun getOrderedName(context: Context): String {
        if (firstName.isNotEmpty() && lastName.isNotEmpty()) {
            // Order setting 0 gives first name first, any other value last name first: "Ana" and
            // "Ruiz" become "Ana Ruiz" or "Ruiz Ana".
            return if (AppUtils.getContactsOrderBy(context) == 0) "$firstName $lastName" else "$lastName $firstName"
        } else if (firstName.isEmpty() && lastName.isNotEmpty()) {
            return lastName
        } else if (lastName.isEmpty() && firstName.isNotEmpty()) {
            return firstName
        }
        return ""
    }

    /**
     * return the display name, replacing user by "me" if necessary
     */
    fun getDisplayName(context: Context): String {
        return if (isSelf(context)) context.getString(R.string.me) else getName(context)
    }

    /**
     * @return id@serverName for a cross-site user, else the plain id
     */
    fun getIdForApiRequests(context: Context): String {
        // For example id bob on server east becomes "bob@east".
        return if (isCrosssite(context)) getIdWithServerNameAsDomain() else id
    }

    fun getJid(context: Context): String {
        return DomainManager.buildJidWithHost(context, id, serverName)
    }

    fun getName(context: Context): String {
        var name = getOrderedName(context)
        // trim also sends names made only of spaces to the fallback lookups.
        if (name.trim().isEmpty()) {
            if (isCrosssite(context)) {
                name = ContactNameResolver.resolveName(context, id, DomainManager.getHostForServer(context, serverName))
            } else {
                val userProperties = Messaging.getInstance().application.getUserSettings(id)
                if (userProperties.isEmpty()) {
                    name = ViewUtils.nameFromId(id)
                } else {
                    // update user
                    firstName = userProperties["firstName"] ?: ""
                    lastName = userProperties["lastName"] ?: ""
                    MessageRepository.getInstance(context).launchUpdateUser(this)
                    name = getOrderedName(context)
                }
            }
        }

        return name
    }

    fun isCrosssite(context: Context): Boolean {
        return !DomainManager.isLocalServer(context, serverName)
    }

    fun isSelf(context: Context): Boolean {
        // The id must equal the session's safe jid and the server must be local, so the same id on
        // another server is not self.
        return (Messaging.getInstance().getSafeJid(context) == id && DomainManager.isLocalServer(context, serverName))
    }

    /**
     * @return true if the participant corresponds to an SMS number
     */
    fun isSms(): Boolean {
        // The match ignores case, so "SMS_" prefixes count too.
        return id.startsWith("sms_", true)
    }

    override fun toString(): String {
        return "User(" +
                "uid = $uid, " +
                "userId = $id, " +
                "serverName = $serverName, " +
                "firstName = $firstName, " +
                "lastName = $lastName, " +
                "externalIdentifier= $externalIdentifier)"
    }
}
