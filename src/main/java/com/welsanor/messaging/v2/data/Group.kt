/*
 * Holds one group chat and converts it to and from the roomId/roomName/serverName JSON shape and a
 * stored server-name form. The server name drives both conversions. The database keeps an empty
 * string for the local domain, which setServerNameFromDatabase turns back into the local domain
 * name. API calls use a domain-qualified id only for groups on non-local servers.
 */
package com.welsanor.messaging.v2.data

import android.content.Context
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.v2.db.GroupType
import java.io.Serializable
import org.json.JSONException
import org.json.JSONObject

/**
 * uid defaults to 0 and type to GroupType.IM's ordinal; the secondary constructors that don't take
 * them keep these defaults.
 */
data class Group(var uid: Long = 0,
                 var id: String = "",
                 var name: String = "",
                 var serverName: String = "",
                 var isExternalPartyGroupChat: Boolean = false,
                 var type: Int = GroupType.IM.ordinal) : Serializable {

    companion object {

        /**
         * Returns null when a required key is missing or cannot be read.
         */
        @JvmStatic
        fun fromJsonObj(jsonObject: JSONObject): Group? {
            return try {
                // has() only checks that each key is present; getString can still throw
                // JSONException, which the catch turns into null.
                if (jsonObject.has("roomId") &&
                        jsonObject.has("roomName") &&
                        jsonObject.has("serverName")) {
                    val groupId = jsonObject.getString("roomId")
                    val groupName = jsonObject.getString("roomName")
                    val groupServer = jsonObject.getString("serverName")
                    // The three-argument constructor leaves uid 0, type IM and
                    // isExternalPartyGroupChat false, so JSON never sets them.
                    return Group(groupId,
                            groupName,
                            groupServer)
                } else {
                    null
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
        }
    }

    constructor(id: String,
                name: String,
                serverName: String,
                type: Int) : this() {
        this.id = id
        this.name = name
        this.serverName = serverName
        this.type = type
    }

    /**
     * name stays empty with this constructor.
     */
    constructor(id: String,
                serverName: String) : this() {
        this.id = id
        this.serverName = serverName
    }

    constructor(id: String,
                name: String,
                serverName: String) : this() {
        this.id = id
        this.name = name
        this.serverName = serverName
    }

    /**
     * A group on a non-local server sends the id that DomainManager.buildJid forms from id and
     * serverName; a local group sends the bare id.
     */
    fun getIdForApiRequests(context: Context) = if (isCrosssite(context)) {
        getIdWithDomain(context)
    } else {
        id
    }

    fun getIdWithDomain(context: Context) = DomainManager.buildJid(context, id, serverName)

    /**
     * Returns an empty string when serverName equals the local domain name, which is the form that
     * setServerNameFromDatabase reverses.
     */
    fun getServerNameForDatabase(context: Context) =
        if (serverName == DomainManager.getLocalDomainName(context)) "" else serverName

    fun isCrosssite(context: Context) = !DomainManager.isLocalServer(context, serverName)

    fun setServerNameFromDatabase(context: Context, serverName: String) {
        this.serverName = serverName.run {
            // An empty stored name becomes the local domain name only when DomainManager reports
            // domains; otherwise it stays empty.
            if (isEmpty()) {
                if (DomainManager.hasDomains(context)) {
                    DomainManager.getLocalDomainName(context)
                } else {
                    this
                }
            } else {
                this
            }
        }
    }

    /**
     * Writes the same keys that fromJsonObj reads, so id, name and serverName round-trip, while
     * uid, type and the external-party flag are dropped.
     */
    fun toJsonObj(): JSONObject {
        val result = JSONObject()
        result.put("roomId", id)
        result.put("serverName", serverName)
        result.put("roomName", name)
        return result
    }

    /**
     * isExternalPartyGroupChat is left out of this text.
     */
    override fun toString(): String {
        return "Group(uid = $uid, id = $id, name = $name, serverName = $serverName, type = $type)"
    }
}
