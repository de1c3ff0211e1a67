package unnamed;

import android.widget.ImageView;
import android.view.TextureView;

import org.linphone.core.Call;

/**
 * The presenter of a call's in-call screen (CallView): the call's controls and its video windows.
 */
public interface CallPresenter extends CallViewControls {

    /** The screen is showing: brings it up to the call's state. */
    void start();

    /** The screen goes away: stops the monitors the presenter runs. */
    void destroy();

    void endCall();

    void toggleMute();

    void toggleHold();

    void togglePause();

    /** Toggles the loudspeaker. */
    void onMenuClick();

    /** Turns video on or off, or asks the remote side for it. */
    void handleVideoRequest();

    void parkCall();

    /** Transfers this call to the call it is to be transferred to. */
    void completeTransfer();

    void loadAvatar(ImageView avatarImageView);

    /** The window the remote video is drawn in. */
    void setVideoTexture(TextureView videoTexture);

    /** The window the local camera preview is drawn in. */
    void setPreviewWindow(Object view);

    void onVideoInfoReceived(Call call, boolean isRemoteVideoEnabled);

    void onVideoSwitched(boolean videoEnabled);

    void switchVideo(boolean isCameraViewEnabled, boolean avoidCameraOff);

    void notifyVideoState();

    /** Opens the DTMF dial pad of the call screen. */
    void showDialpad();

    void updateCallUi();

    boolean isConferenceCall();
}
