/*
 * Holds four optional string maps of call destinations and, at construction, turns each map that
 * is present into a list of CallTarget stored under its CallType in callsByType.
 * Companion.fromJson reads the arrays under the keys username, conference, guestallownumber and
 * sfbgatewayvmr and converts each with Util.toLinkedHashMap. It passes null for any key that is
 * absent. The constructor pairs maps with call types by list position, so argument order matters.
 * equals, hashCode and toString use only the four maps; callsByType is derived from them and left
 * out.
 */
package unnamed;

import com.welsanor.virtualmeeting.Util;
import com.welsanor.virtualmeeting.data.model.CallType;

import androidx.collection.ArrayMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

public final class VirtualMeetingCallTo {
     public static final Companion Companion = new Companion(null);
     /**
      * Any of the four maps may be null. In each map that is present, every key and value pair
      * becomes the two strings of one CallTarget.
      */
     public final LinkedHashMap<String, String> myExtension;
     public final LinkedHashMap<String, String> audioConference;
     public final LinkedHashMap<String, String> videoConference;
     public final LinkedHashMap<String, String> sfbgatewayvmr;
     /**
      * There is no entry for a call type whose map was null, while an empty map still yields an
      * empty list.
      */
     public final ArrayMap<CallType, List<CallTarget>> callsByType;


    public VirtualMeetingCallTo(LinkedHashMap<String, String> myExtension,
                                LinkedHashMap<String, String> audioConference,
                                LinkedHashMap<String, String> videoConference,
                                LinkedHashMap<String, String> sfbgatewayvmr) {
        this.myExtension = myExtension;
        this.audioConference = audioConference;
        this.videoConference = videoConference;
        this.sfbgatewayvmr = sfbgatewayvmr;
        callsByType = new ArrayMap<>();
        // This order must match the values list below: position 0 is MY_EXTENSION, 1
        // AUDIO_CONFERENCE, 2 VIDEO_CONFERENCE and 3 SFBGatewayVMR.
        var keys = CollectionsKt.listOf(CallType.MY_EXTENSION,
                CallType.AUDIO_CONFERENCE,
                CallType.VIDEO_CONFERENCE,
                CallType.SFBGatewayVMR);
        var values = CollectionsKt.listOf(myExtension,
                audioConference,
                videoConference,
                sfbgatewayvmr);
        // each non-null map is stored under the call type at the same position
        int index = 0;
        for (var value : values) {
            // With only four values the index stays between 0 and 3, so this overflow branch is
            // not reached.
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
            }
            if (value != null) {
                var type = keys.get(index);
                // The list is presized to the map's size, and iterating the LinkedHashMap keeps
                // its insertion order in the list.
                List<CallTarget> targets = new ArrayList<>(value.size());
                for (Map.Entry<String, String> entry : value.entrySet()) {
                    targets.add(new CallTarget(type, entry.getKey(), entry.getValue()));
                }
                callsByType.put(type, targets);
            }
            index++;
        }
        Logger2.log("created new VirtualMeetingCallTo");
    }

    /**
     * Static entry point that delegates to the companion's parser.
     */
    public static VirtualMeetingCallTo fromJson(JSONObject json) {
        return Companion.fromJson(json);
    }

    public final ArrayMap<CallType, List<CallTarget>> getCallsByType() {
        return callsByType;
    }

    public final LinkedHashMap<String, String> getMyExtension() {
        return myExtension;
    }

    @Override
    public String toString() {
        return "VirtualMeetingCallTo(" +
                "myExtension=" + myExtension +
                ", audioConference=" + audioConference +
                ", videoConference=" + videoConference +
                ", sfbgatewayvmr=" + sfbgatewayvmr +
                ")";
    }

    @Override
    public int hashCode() {
        // Combines the four maps with multiplier 31 and treats a null map as 0, matching equals,
        // where two null maps compare equal.
        int result = myExtension != null ? myExtension.hashCode() : 0;
        result = result * 31 + (audioConference == null ? 0 : audioConference.hashCode());
        result = result * 31 + (videoConference == null ? 0 : videoConference.hashCode());
        result = result * 31 + (sfbgatewayvmr == null ? 0 : sfbgatewayvmr.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof VirtualMeetingCallTo)) return false;
        VirtualMeetingCallTo rhs = (VirtualMeetingCallTo) other;
        if (!Intrinsics.areEqual(myExtension, rhs.myExtension)) return false;
        if (!Intrinsics.areEqual(audioConference, rhs.audioConference)) return false;
        if (!Intrinsics.areEqual(videoConference, rhs.videoConference)) return false;
        if (!Intrinsics.areEqual(sfbgatewayvmr, rhs.sfbgatewayvmr)) return false;
        return true;
    }

    public static final class Companion {
         public Companion(DefaultConstructorMarker marker) {
            this();
         }

         public final VirtualMeetingCallTo fromJson(JSONObject json) {
            // Rejects a null json argument before any key is read.
            Intrinsics.checkNotNullParameter(json, "json");
            // optJSONArray gives null when the key is missing or is not an array. That leaves the
            // map null and drops its call type from callsByType.
            var myExtension = json.optJSONArray("username");
            var myExtensionMap = myExtension != null ? Util.toLinkedHashMap(myExtension, new LinkedHashMap<>()) : null;
            var audioConference = json.optJSONArray("conference");
            var audioConferenceMap = audioConference != null ? Util.toLinkedHashMap(audioConference, new LinkedHashMap<>()) : null;
            var videoConference = json.optJSONArray("guestallownumber");
            var videoConferenceMap = videoConference != null ? Util.toLinkedHashMap(videoConference, new LinkedHashMap<>()) : null;
            var sfbgatewayvmr = json.optJSONArray("sfbgatewayvmr");
            var sfbgatewayvmrMap = sfbgatewayvmr != null ? Util.toLinkedHashMap(sfbgatewayvmr, new LinkedHashMap<>()) : null;
            return new VirtualMeetingCallTo(myExtensionMap, audioConferenceMap, videoConferenceMap, sfbgatewayvmrMap);
        }

         public Companion() {
         }
    }
}
