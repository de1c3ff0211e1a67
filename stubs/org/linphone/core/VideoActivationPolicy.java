// Stand-in for the Linphone SDK type org.linphone.core.VideoActivationPolicy, written for this app's callers:
// only the members they use.
package org.linphone.core;

public class VideoActivationPolicy {
    boolean automaticallyInitiate;
    boolean automaticallyAccept;

    VideoActivationPolicy() {
    }

    public void setAutomaticallyInitiate(boolean enable) {
        automaticallyInitiate = enable;
    }

    public void setAutomaticallyAccept(boolean enable) {
        automaticallyAccept = enable;
    }
}
