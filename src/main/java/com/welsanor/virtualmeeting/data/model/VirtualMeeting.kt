/*
 * Holds a serializable meeting whose call destination is stored as a call type plus a target
 * string, with the target also copied into one of three per-type fields. The constructor checks
 * the target and fills the matching per-type field. setCallTo replaces the type, target, per-type
 * fields and description together. getCallTo builds a CallTarget from the type and target and
 * caches it. resolveCallToDescription looks up a readable description, and toMap flattens
 * everything into string pairs. A CallTarget cached before the description is resolved keeps a
 * null description.
 */
package com.welsanor.virtualmeeting.data.model

import com.welsanor.virtualmeeting.Util
import java.util.Date
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.json.JSONArray
import org.json.JSONException
import unnamed.CallTarget
import unnamed.DateFormatter
import unnamed.DateSerializer
import unnamed.Logger2
import unnamed.VirtualMeetingCallTo

@Serializable
data class VirtualMeeting(
    @SerialName("id")
    val meetingId: String? = null,
    @SerialName("username")
    var username: String? = null,
    @SerialName("title")
    var title: String? = null,
    @SerialName("location")
    var location: String? = null,
    @SerialName("company")
    var company: String? = null,
    @SerialName("description")
    var description: String? = null,
    @SerialName("autodialout")
    var autodialout: Boolean = false,
    @SerialName("starttime")
    @Serializable(with = DateSerializer::class)
    var startTimeDate: Date,
    @SerialName("stoptime")
    @Serializable(with = DateSerializer::class)
    var stopTimeDate: Date,
    @SerialName("access_code")
    val access_code: String?,
    @SerialName("attendees")
    var attendees: ArrayList<Attendee>? = null,
    @SerialName("type")
    private var callType: CallType?,
    @SerialName("target")
    private var target: String? = null,
    @SerialName("conference")
    private var audioConference: String? = null,
    @SerialName("guestallownumber")
    private var videoConference: String? = null,
    @SerialName("sfbgatewayvmr")
    private var sFBGatewayVMR: String? = null,
    @Transient
    private var callToDescription: String? = null,
    @Transient
    private var _callTo: CallTarget? = null
) {

    init {
        // A null callType also fails this test, so it still needs a non-empty target. Only
        // MY_EXTENSION may omit one. Any deserialized per-type field for the chosen type is
        // overwritten with the target.
        if (callType != CallType.MY_EXTENSION) {
            require(!target.isNullOrEmpty()) { "target cannot be null or empty" }
            when (callType) {
                CallType.AUDIO_CONFERENCE -> audioConference = target
                CallType.VIDEO_CONFERENCE -> videoConference = target
                CallType.SFBGatewayVMR -> sFBGatewayVMR = target
                else -> {}
            }
        }
    }

    /**
     * copy() builds through the constructor, so init validation runs again. The transient private
     * fields are constructor parameters too, so they carry over into the result.
     */
    fun duplicate(): VirtualMeeting {
        return copy().also {
            if (!attendees.isNullOrEmpty()) {
                attendees = ArrayList(attendees)
            }
        }
    }

    @Transient
    private var callToResolved: Boolean = false

    /**
     * Returns null when there is no call type or the target fails the non-empty check. The
     * description comes from whatever callToDescription holds at the time of the call.
     */
    fun getCallToInternal(): CallTarget? {
        val type = callType ?: return null
        val targetString = Util.useWhen(this.target) { isNotEmpty() } ?: return null
        return CallTarget(type, targetString, callToDescription)
    }

    /**
     * Only a non-null result is cached, so a missing type or target is retried on each call. Once
     * cached, the value stays until setCallTo replaces it.
     */
    fun getCallTo(): CallTarget? {
        if (_callTo == null) {
            _callTo = getCallToInternal()
        }
        return _callTo
    }

    fun hasAttendees() = !attendees.isNullOrEmpty()
    /**
     * Stays false for MY_EXTENSION after resolving, because that case stores an empty string.
     */
    fun hasCallToDescription() = !callToDescription.isNullOrEmpty()
    fun hasAttendeesAndCallTo() = hasAttendees() && hasCallToDescription()

    @Throws(JSONException::class)
    fun toMap(): Map<String, String> {
        val map = hashMapOf<String, String>()
        Util.putIfNotNull(map, "id", meetingId)
        Util.putIfNotNull(map, "username", username)
        Util.putIfNotNull(map, "title", title)
        Util.putIfNotNull(map, "location", location)
        Util.putIfNotNull(map, "company", company)
        Util.putIfNotNull(map, "description", description)
        // The formatted text is split on spaces. Piece 0 is stored as the date and piece 1 as the
        // time. If there is no space, getOrNull leaves the time key unset.
        DateFormatter.format(startTimeDate)?.split(" ")?.apply {
            Util.putIfNotNull(map, "start_time", getOrNull(1))
            Util.putIfNotNull(map, "start_date", getOrNull(0))
        }
        DateFormatter.format(stopTimeDate)?.split(" ")?.apply {
            Util.putIfNotNull(map, "stop_time", getOrNull(1))
            Util.putIfNotNull(map, "stop_date", getOrNull(0))
        }
        map["autodialout"] = if (autodialout) "1" else "0"
        // The attendees key is always present: a null or empty list serializes as "[]".
        val attendeesJson = JSONArray().apply {
            attendees?.forEach {
                put(it.toJson())
            }
        }.toString()
        Util.putIfNotNull(map, "attendees", attendeesJson)
        Util.putIfNotNull(map, "type", callType?.typeValue)
        // The target is written only when the type has a non-empty field key. It then goes under
        // both "target" and that key, so the same value appears twice.
        if (callType?.typeFieldKey.isNullOrEmpty().not()) {
            Util.putIfNotNull(map, "target", target)
            callType?.typeFieldKey?.let {
                Util.putIfNotNull(map, it, target)
            }
        }
        return map
    }

    /**
     * Runs at most once per meeting, because a description that is already set, even an empty one,
     * is kept. The lookup goes first by callType in callsByType and then finds the entry whose key
     * equals target.
     */
    fun resolveCallToDescription(callTo: VirtualMeetingCallTo) {
        if (callToDescription == null) {
            if (callType == CallType.MY_EXTENSION) {
                callToDescription = ""
            } else {
                val targets = callTo.callsByType[callType]
                callToDescription = targets
                    ?.find {
                        it.key == target
                    }
                    ?.value
                    ?: run {
                        // When there is no match, the description falls back to the type and
                        // target joined by " - ".
                        Logger2.log("Requesting type $callType, target:$target is not found. $targets")
                        "$callType - $target"
                    }
            }
        }
    }

    /**
     * Every target field is cleared first, so the per-type field from a previous type is not left
     * set. The given object becomes the cached getCallTo result as-is.
     */
    fun setCallTo(callTo: CallTarget) {
        this._callTo = callTo
        // reset targets
        callType = null
        target = null
        audioConference = null
        videoConference = null
        sFBGatewayVMR = null
        callToDescription = null
        //  new targets
        callType = callTo.callType
        target = callTo.key
        when (callType) {
            CallType.AUDIO_CONFERENCE -> audioConference = target
            CallType.VIDEO_CONFERENCE -> videoConference = target
            CallType.SFBGatewayVMR -> sFBGatewayVMR = target
            else -> {}
        }
        callToDescription = callTo.value
    }

    companion object {
        /**
         * MY_EXTENSION lets init pass without a target. The text fields start as empty strings,
         * not null, so toMap includes them.
         */
        fun createDefault(): VirtualMeeting {
            val startTime = Date()
            val stopTime = Date(startTime.time + 60 * 60 * 1000) // Stop time set to one hour after start
            return VirtualMeeting(
                title = "",
                location = "",
                company = "",
                description = "",
                startTimeDate = startTime,
                stopTimeDate = stopTime,
                access_code = null,
                callType = CallType.MY_EXTENSION,
            )
        }
    }
}
