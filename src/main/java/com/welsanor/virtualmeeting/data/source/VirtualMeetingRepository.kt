package com.welsanor.virtualmeeting.data.source

import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import com.welsanor.virtualmeeting.data.model.VirtualMeetingType
import unnamed.VirtualMeetingCallTo

/**
 * Virtual meetings of the logged-in user. The virtualMeeting* calls are the server's actions;
 * the other calls are what the screens use, and a caching repository (see [RepoInMemory])
 * answers them from memory where it can. By default they go straight to the server actions.
 */
interface VirtualMeetingRepository {
    /**
     * The default is a no-op.
     */
    fun clearCache() {
    }

    /**
     * Frees what the repository holds; by default that is its cache.
     */
    fun release() {
        clearCache()
    }

    suspend fun virtualMeetingDelete(ids: List<String>, notify: Boolean? = null): List<Pair<String, Boolean>>

    suspend fun virtualMeetingCreate(meeting: VirtualMeeting): VirtualMeeting

    suspend fun virtualMeetingFormView(): VirtualMeetingCallTo

    suspend fun searchVirtualMeetings(query: String, type: VirtualMeetingType): List<VirtualMeeting>

    suspend fun virtualMeetingUpdate(meeting: VirtualMeeting): VirtualMeeting

    suspend fun virtualMeetingAutoDialOut(id: String): Boolean

    /**
     * Defaults: from 0, Integer.MAX_VALUE meetings, no user name, ON_GOING, no timezone difference.
     */
    suspend fun virtualMeetingList(
        start: Int = 0,
        limit: Int = Int.MAX_VALUE,
        username: String? = null,
        type: VirtualMeetingType = VirtualMeetingType.ON_GOING,
        timezoneDiff: Int? = null
    ): List<VirtualMeeting>

    suspend fun virtualMeetingGet(id: String, useCache: Boolean = false, timezoneDiff: Int? = null): VirtualMeeting

    /**
     * The default lookup returns null for every id.
     */
    fun getCachedVirtualMeeting(id: String): VirtualMeeting? = null

    suspend fun getVirtualMeeting(id: String): VirtualMeeting = virtualMeetingGet(id)

    /**
     * Meetings of the type; an empty search key lists them all.
     */
    suspend fun getVirtualMeetings(searchKey: String = "", type: VirtualMeetingType): List<VirtualMeeting> =
        if (searchKey.isEmpty()) virtualMeetingList(type = type) else searchVirtualMeetings(searchKey, type)

    suspend fun fetchCallTo(): VirtualMeetingCallTo = virtualMeetingFormView()

    suspend fun createVirtualMeeting(meeting: VirtualMeeting): VirtualMeeting = virtualMeetingCreate(meeting)

    suspend fun updateVirtualMeeting(meeting: VirtualMeeting): VirtualMeeting = virtualMeetingUpdate(meeting)

    suspend fun deleteVirtualMeetings(ids: List<String>, notify: Boolean? = null): List<Pair<String, Boolean>> =
        virtualMeetingDelete(ids, notify)
}
