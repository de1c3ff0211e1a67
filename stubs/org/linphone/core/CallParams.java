// Stand-in for the Linphone SDK type org.linphone.core.CallParams, written for this app's callers:
// only the members they use.
package org.linphone.core;

import java.util.LinkedHashMap;
import java.util.Map;

/** What a call offers or runs with: video, low bandwidth, extra SIP headers. */
public class CallParams {
    private boolean videoEnabled;
    private boolean lowBandwidthEnabled;
    private final Map<String, String> customHeaders = new LinkedHashMap<>();

    CallParams() {
    }

    CallParams copy() {
        CallParams p = new CallParams();
        p.videoEnabled = videoEnabled;
        p.lowBandwidthEnabled = lowBandwidthEnabled;
        p.customHeaders.putAll(customHeaders);
        return p;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    public boolean isLowBandwidthEnabled() {
        return lowBandwidthEnabled;
    }

    public void setLowBandwidthEnabled(boolean enabled) {
        lowBandwidthEnabled = enabled;
    }

    public void addCustomHeader(String name, String value) {
        customHeaders.put(name, value);
    }

    /** Returns null when the header is absent. */
    public String getCustomHeader(String name) {
        for (Map.Entry<String, String> e : customHeaders.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }
}
