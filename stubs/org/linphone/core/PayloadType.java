// Stand-in for the Linphone SDK type org.linphone.core.PayloadType, written for this app's callers:
// only the members they use.
package org.linphone.core;

/** One codec the engine offers; enabled codecs are the ones put in call offers. */
public class PayloadType {
    private final String mimeType;
    final int clockRate;
    final int channels;
    private boolean enabled = true;
    private int number;

    PayloadType(String mimeType, int clockRate, int channels, int number) {
        this.mimeType = mimeType;
        this.clockRate = clockRate;
        this.channels = channels;
        this.number = number;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void enable(boolean enable) {
        enabled = enable;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    @Override
    public String toString() {
        return mimeType + "/" + clockRate + "/" + channels + " (" + number + (enabled ? ", enabled)" : ", disabled)");
    }
}
