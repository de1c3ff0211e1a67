package org.linphone.ui;

/** The answer/decline handles of the incoming call screen. */
public final class LinphoneSliders {

    private LinphoneSliders() {
    }

    /** Told which handle the user took: left answers the call, right declines it. */
    public interface HandleListener {
        void onLeftHandle();

        void onRightHandle();
    }
}
