// Stand-in for the Linphone SDK type org.linphone.core.CallStats, written for this app's callers:
// only the members they use.
package org.linphone.core;

/**
 * Media statistics of one stream of a call. The stand-in carries no media, so every figure is
 * zero.
 */
public class CallStats {
    CallStats() {
    }

    public float getUploadBandwidth() {
        return 0f;
    }

    public float getDownloadBandwidth() {
        return 0f;
    }

    public float getReceiverInterarrivalJitter() {
        return 0f;
    }

    public float getReceiverLossRate() {
        return 0f;
    }

    public float getSenderInterarrivalJitter() {
        return 0f;
    }

    public float getSenderLossRate() {
        return 0f;
    }
}
