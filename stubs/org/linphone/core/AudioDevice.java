// Stand-in for the Linphone SDK type org.linphone.core.AudioDevice, written for this app's callers:
// only the members they use.
package org.linphone.core;

/** A sound card route the engine can play to or record from. */
public class AudioDevice {
    public enum Type {
        Earpiece,
        Speaker,
        Microphone,
        Bluetooth,
        Headset,
        Headphones
    }

    public enum Capabilities {
        CapabilityRecord,
        CapabilityPlay
    }

    private final String deviceName;
    private final Type type;
    private final Capabilities capability;

    AudioDevice(String deviceName, Type type, Capabilities capability) {
        this.deviceName = deviceName;
        this.type = type;
        this.capability = capability;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public Type getType() {
        return type;
    }

    public boolean hasCapability(Capabilities capability) {
        return this.capability == capability;
    }

    @Override
    public String toString() {
        return deviceName + " (" + type + ")";
    }
}
