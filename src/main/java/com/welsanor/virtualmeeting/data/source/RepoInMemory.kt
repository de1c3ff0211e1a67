package com.welsanor.virtualmeeting.data.source

import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import com.welsanor.virtualmeeting.data.model.VirtualMeetingType
import java.util.Date
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import unnamed.VirtualMeetingCallTo

/**
 * Keeps the meetings and the call-to form of [remote] in memory: the full list is fetched once
 * and then served (split by type by the stop time, searched by text) until [clearCache]; single
 * meetings, creations, updates and deletions keep it current.
 */
class RepoInMemory(private val remote: VirtualMeetingRepository) : VirtualMeetingRepository {

    private val mutex = Mutex()
    private var meetings: LinkedHashMap<String, VirtualMeeting>? = null
    private var callTo: VirtualMeetingCallTo? = null

    override fun clearCache() {
        meetings = null
        callTo = null
        remote.clearCache()
    }

    override fun release() {
        clearCache()
        remote.release()
    }

    override suspend fun virtualMeetingAutoDialOut(id: String): Boolean = remote.virtualMeetingAutoDialOut(id)

    override fun getCachedVirtualMeeting(id: String): VirtualMeeting? = meetings?.get(id)

    override suspend fun virtualMeetingFormView(): VirtualMeetingCallTo =
        callTo ?: remote.virtualMeetingFormView().also { callTo = it }

    override suspend fun virtualMeetingList(
        start: Int,
        limit: Int,
        username: String?,
        type: VirtualMeetingType,
        timezoneDiff: Int?
    ): List<VirtualMeeting> {
        val all = allMeetings()
        // An ArrayList: the list presenter casts the result to one (take() may give a singleton or empty list).
        return ArrayList(all.filter { it.isOfType(type) }.drop(start).take(limit))
    }

    override suspend fun searchVirtualMeetings(query: String, type: VirtualMeetingType): List<VirtualMeeting> {
        val key = query.trim()
        return allMeetings().filter { it.isOfType(type) }.filter { meeting ->
            listOf(meeting.title, meeting.location, meeting.company, meeting.description, meeting.username)
                .any { it?.contains(key, ignoreCase = true) == true }
        }
    }

    override suspend fun virtualMeetingGet(id: String, useCache: Boolean, timezoneDiff: Int?): VirtualMeeting {
        if (useCache) getCachedVirtualMeeting(id)?.let { return it }
        return remote.virtualMeetingGet(id, useCache, timezoneDiff).also { store(it) }
    }

    override suspend fun virtualMeetingCreate(meeting: VirtualMeeting): VirtualMeeting =
        remote.virtualMeetingCreate(meeting).also { store(it) }

    override suspend fun virtualMeetingUpdate(meeting: VirtualMeeting): VirtualMeeting =
        remote.virtualMeetingUpdate(meeting).also { store(it) }

    override suspend fun virtualMeetingDelete(ids: List<String>, notify: Boolean?): List<Pair<String, Boolean>> =
        remote.virtualMeetingDelete(ids, notify).also { results ->
            results.filter { it.second }.forEach { meetings?.remove(it.first) }
        }

    /**
     * The whole list, from the server on first use after a clear.
     */
    private suspend fun allMeetings(): List<VirtualMeeting> = mutex.withLock {
        val cached = meetings
        if (cached != null) return@withLock ArrayList(cached.values)
        val fetched = remote.virtualMeetingList()
        val map = LinkedHashMap<String, VirtualMeeting>()
        fetched.forEach { map[it.meetingId ?: return@forEach] = it }
        meetings = map
        fetched
    }

    private fun store(meeting: VirtualMeeting) {
        val id = meeting.meetingId ?: return
        meetings?.put(id, meeting)
    }

    /**
     * On-going meetings have not ended yet; expired ones have.
     */
    private fun VirtualMeeting.isOfType(type: VirtualMeetingType): Boolean {
        val ended = stopTimeDate.before(Date())
        return if (type == VirtualMeetingType.EXPIRED) ended else !ended
    }
}
