/*
 * Implements the virtual meeting repository against a remote server. Each operation builds its URL
 * and parameters from a VirtualMeetingRequestAction. It then suspends, handing the continuation
 * and a parsing lambda to a VirtualMeetingRequest on the shared NetworkManager queue. The
 * form-view request is started at construction and cached in a volatile Deferred, so later callers
 * await that same result. A failed request, or release, clears the cache so the next access sends
 * a new request. Create and update share one path: it fills in the username, requires attendees
 * and returns a copy of the meeting carrying the id from the server.
 */
package com.welsanor.virtualmeeting.data.source

import android.content.Context
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.virtualmeeting.Util
import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import com.welsanor.virtualmeeting.data.model.VirtualMeetingType
import com.welsanor.virtualmeeting.network.VirtualMeetingRequest
import com.welsanor.virtualmeeting.network.VirtualMeetingRequestAction
import com.welsanor.virtualmeeting.network.exceptions.VMNetworkException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.serialization.json.Json
import kotlin.coroutines.suspendCoroutine
import unnamed.Logger2
import unnamed.NetworkManager
import unnamed.VirtualMeetingCallTo
import unnamed.VirtualMeetingDeleteResponse
import unnamed.VirtualMeetingListResponse
import unnamed.VirtualMeetingSaveResponse

class RepoRemote(
    context: Context,
    private val debugLogging: Boolean = false
) : VirtualMeetingRepository {

    /**
     * a json object without nulls
     */
    private val jsonSkipNull: Json by lazy { Json { explicitNulls = false } }

    /**
     * Built on the first request, not at construction, from the context captured here; every
     * request in this class goes through this one queue.
     */
    private val frsipRequestQueue: NetworkManager by lazy { NetworkManager.getInstance(context) }

    /**
     * the current logged in FRSIP user
     */
    private val userName: String by lazy { Profile.getUsername(context) }

    /**
     * Only the list and get parsers use this lenient instance; the save and delete parsers use the
     * default Json.
     */
    private val json: Json

    /**
     *  the call to the form view. if it fails, it is reset to null so that the next access starts
     *  it again. if it succeeds, it is cached for repeated calls
     */
    @Volatile
    private var deferredCall: Deferred<VirtualMeetingCallTo?>? = null

    init {
        json = Json { ignoreUnknownKeys = true }
        // Calling getOrStartDeferredCall here starts the form-view request as soon as the
        // repository exists; the log prints the Deferred object, not its result.
        Logger2.debug("loading mDeferredCallTo.. ${getOrStartDeferredCall()}")
    }

    override suspend fun virtualMeetingFormView(): VirtualMeetingCallTo {
        // A null from the Deferred means the request failed and was caught, so it becomes an
        // Exception here; the next call gets a fresh request because the failed Deferred has
        // cleared the field.
        return getOrStartDeferredCall().await() ?: throw Exception("unable to get mDeferredCallTo")
    }

    /**
     * VirtualMeeting.attendees cannot be null or empty
     *
     * @throws [IllegalArgumentException] if the meeting id is null or blank
     */
    override suspend fun virtualMeetingUpdate(meeting: VirtualMeeting): VirtualMeeting {
        require(!meeting.meetingId.isNullOrBlank()) { "virtualMeetingUpdate cannot be null or blank" }
        return virtualMeetingUpdateOrCreate(meeting, false)
    }

    /**
     * if the response success is false, an Exception will be thrown
     *
     * @throws [IllegalArgumentException] if the meeting already has an id
     */
    override suspend fun virtualMeetingCreate(meeting: VirtualMeeting): VirtualMeeting {
        // An existing id means the meeting already exists on the server, so create rejects it
        // rather than sending a create for it.
        if (!meeting.meetingId.isNullOrBlank()) {
            throw IllegalArgumentException("virtualMeetingCreate must be null (${meeting.meetingId})")
        }
        return virtualMeetingUpdateOrCreate(meeting, true)
    }

    override suspend fun searchVirtualMeetings(
        query: String,
        type: VirtualMeetingType
    ): List<VirtualMeeting> {
        return listOf()
    }

    override suspend fun virtualMeetingList(
        start: Int,
        limit: Int,
        username: String?,
        type: VirtualMeetingType,
        timezoneDiff: Int?
    ): List<VirtualMeeting> {
        val action = VirtualMeetingRequestAction.VIRTUAL_MEET_LIST
        // Page bounds are sent as strings, e.g. start 0 and limit 20 become "0" and "20"; the same
        // map is used for the URL query and passed to the request.
        val params = hashMapOf("start" to start.toString(), "limit" to limit.toString())
        Util.putIfNotNull(params, "username", username)
        Util.putIfNotNull(params, "timezonediff", timezoneDiff?.toString())
        val url = action.getUrlWithParams(emptyArray(), params)

        return suspendCoroutine { cont ->
            VirtualMeetingRequest(
                frsipRequestQueue,
                action.method,
                url,
                cont,
                params,
                true
            ) { res ->
                val meetings = json.decodeFromString(
                    VirtualMeetingListResponse.serializer(),
                    res.toString()
                ).meetings
                // A missing meetings field is an error, while an empty list is returned as is.
                val foundMeetings = meetings ?: throw NetworkRequestException(
                    "no virtual meeting found",
                    action
                )
                foundMeetings
            }
        }
    }

    /**
     * if the response success is false, an Exception will be thrown
     *
     * @throws [NetworkRequestException] if the response success is false. See [VirtualMeetingSaveResponse.success]
     * @throws [IllegalArgumentException] if VirtualMeeting.attendees is null or empty
     */
    private suspend fun virtualMeetingUpdateOrCreate(
        meeting: VirtualMeeting,
        isCreate: Boolean
    ): VirtualMeeting {
        // This mutates the caller's object, so the passed meeting keeps the filled-in username
        // even if the request fails.
        if (meeting.username.isNullOrEmpty()) {
            meeting.username = userName
        }

        val attendees = meeting.attendees
        // require throws IllegalArgumentException for a null or empty list before any request is
        // built.
        require(!attendees.isNullOrEmpty()) { "Attendees list cannot be empty" }
        if (meeting.attendees.isNullOrEmpty()) {
            throw VMNetworkException("Attendees list cannot be empty", mapOf("attendees" to null))
        }

        // toMap runs after the username default is applied, so the sent data includes it.
        val data = meeting.toMap()

        val action: VirtualMeetingRequestAction
        val url: String
        // Create posts to the bare action URL; update puts the meeting id into the URL path.
        if (isCreate) {
            action = VirtualMeetingRequestAction.VIRTUAL_MEET_CREATE
            url = action.actionUrl
        } else {
            action = VirtualMeetingRequestAction.VIRTUAL_MEET_UPDATE
            val meetingId = meeting.meetingId
            if (!meetingId.isNullOrEmpty()) {
                url = action.getUrlWithParams(arrayOf(meetingId))
            } else {
                Util.logError("virtualMeetingUpdate without an id")
                url = action.actionUrl
            }
        }

        return suspendCoroutine { cont ->
            VirtualMeetingRequest(
                frsipRequestQueue,
                action.method,
                url,
                cont,
                data,
                true
            ) { res ->
                val saveResponse = Json.decodeFromString(
                    VirtualMeetingSaveResponse.serializer(),
                    res.toString()
                )
                if (saveResponse.success) {
                    // Returns a copy with the id from the server; the caller's original meeting
                    // object does not receive the id.
                    meeting.copy(meetingId = saveResponse.meetingId)
                } else {
                    val msg = "response success is false. content:$res"
                    Logger2.error(msg)
                    // The failure is logged with the full response content before being thrown as
                    // NetworkRequestException tagged with the action.
                    throw NetworkRequestException(msg, action)
                }
            }
        }
    }

    override suspend fun virtualMeetingGet(
        id: String,
        useCache: Boolean,
        timezoneDiff: Int?
    ): VirtualMeeting {
        val action = VirtualMeetingRequestAction.VIRTUAL_MEET_GET
        val url = action.getUrlWithParams(arrayOf(id))
        // Without a timezone difference no parameter map is sent at all, rather than an empty one.
        val params: Map<String, String>? = timezoneDiff?.let { mapOf("timezonediff" to it.toString()) }

        val start = System.nanoTime()
        return suspendCoroutine { cont ->
            VirtualMeetingRequest(
                frsipRequestQueue,
                action.method,
                url,
                cont,
                params,
                true
            ) { res ->
                val endTime = System.nanoTime()
                val time = endTime - start
                // Elapsed time is in nanoseconds; dividing by 1_000_000 gives whole milliseconds,
                // e.g. 250_000_000 ns logs as 250.
                Logger2.debug("virtualMeetingGet for id:$id finished, took:$time nanosecond, which is ${time / 1_000_000} millisec")
                json.decodeFromString(VirtualMeeting.serializer(), res.toString())
            }
        }
    }

    /**
     * @throws [IllegalArgumentException] if id is blank
     */
    override suspend fun virtualMeetingAutoDialOut(id: String): Boolean {
        val action = VirtualMeetingRequestAction.VIRTUAL_MEET_AUTO_DIAL_OUT
        val url = action.getUrlWithParams(arrayOf(id))
        // The check runs before any request is queued, so a blank id fails without a network call.
        require(id.isNotBlank())

        return suspendCoroutine { cont ->
            VirtualMeetingRequest(
                frsipRequestQueue,
                action.method,
                url,
                cont,
                null,
                true
            ) { res -> res.optBoolean("success") }
        }
    }

    override suspend fun virtualMeetingDelete(ids: List<String>, notify: Boolean?): List<Pair<String, Boolean>> {
        val action = VirtualMeetingRequestAction.VIRTUAL_MEET_DELETE
        // A null notify omits the noemail parameter entirely; true sends "1" and false sends "0".
        val noEmail: String? = when (notify) {
            null -> null
            true -> "1"
            else -> "0"
        }
        // Every id goes into one path segment, e.g. ["a","b"] becomes "a,b"; an empty list is
        // logged and rejected before any request.
        val idsStr =  when (ids.size) {
            0 -> {
                val err = "virtualMeetingDelete ids is empty"
                Logger2.error(err)
                throw Exception(err)
            }
            1 -> {
                ids[0]
            }
            else ->{
                ids.joinToString(",")
            }
        }
        val pathParams = arrayOf(idsStr)
        val url = if (noEmail != null) {
            action.getUrlWithParams(pathParams, mapOf("noemail" to noEmail))
        } else {
            action.getUrlWithParams(pathParams)
        }

        if (debugLogging) {
            Logger2.debug("virtualMeetingDelete with url:$url")
        }
        return suspendCoroutine { cont ->
            VirtualMeetingRequest(
                frsipRequestQueue,
                action.method,
                url,
                cont,
                null,
                true,
                { res ->
                    val parse =
                        Json.decodeFromString(VirtualMeetingDeleteResponse.serializer(), res.toString())
                    // Results are paired with ids by position, so results[i] is reported under
                    // ids[i].
                    parse.results.mapIndexed { idx, item ->
                        Pair(ids[idx], item.result)
                    }
                }
            )
        }
    }

    override fun release() {
        super<VirtualMeetingRepository>.release()
        // Dropping the cached Deferred makes the next form-view access start a new request.
        deferredCall = null
    }

//region private functions

    /**
     *  the call to the form view. if it fails, it is reset to null so that the next access starts
     *  it again. if it succeeds, it is cached for repeated calls
     */
    @OptIn(DelicateCoroutinesApi::class)
    @Synchronized
    private fun getOrStartDeferredCall(): Deferred<VirtualMeetingCallTo?> {
        // @Synchronized makes concurrent callers share one Deferred instead of each starting a
        // request.
        if (deferredCall != null) {
            return deferredCall as Deferred<VirtualMeetingCallTo?>
        }
        // LAZY start lets the field be assigned before the body can run. Otherwise a fast failure
        // could clear the field and then be overwritten with the failed Deferred, caching the
        // failure.
        val def = GlobalScope.async(start = CoroutineStart.LAZY) {
            try {
                return@async awaitFormView()
            } catch (ex: Exception) {
                Logger2.error("form view request failed: $ex")
                // Resetting here allows a retry on the next access; callers already awaiting this
                // Deferred still receive null.
                deferredCall = null
            }
            return@async null
        }
        deferredCall = def
        def.start()
        return def
    }

    /**
     * @return execute the form view and parsed to [VirtualMeetingCallTo]
     */
    private suspend fun awaitFormView(): VirtualMeetingCallTo {
        val action = VirtualMeetingRequestAction.VIRTUAL_MEET_FORM_VIEW
        val start = System.nanoTime()
        return suspendCoroutine { cont ->
            VirtualMeetingRequest(
                frsipRequestQueue,
                action,
                cont,
                null,
                true
            ) { res ->
                val endTime = System.nanoTime()
                val time = endTime - start
                // Dividing by 1_000_000_000 logs whole seconds, so 1_500_000_000 ns shows as 1.
                Logger2.debug("virtualMeetingFormView took $time nanoseconds, which is ${time / 1_000_000_000} seconds")
                VirtualMeetingCallTo.fromJson(res)
            }
        }
    }
//endregion
}
