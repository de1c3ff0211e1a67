package unnamed;

import org.linphone.core.Call;

/**
 * Hears that the remote party of a call offered video (a re-INVITE with video that the app did
 * not ask for and has not accepted yet), so a call screen can ask the user. Registered with
 * LinphoneManager.addVideoInfoListener.
 */
public interface VideoInfoListener {
    void onVideoInfoReceived(Call call, boolean isRemoteVideoEnabled);
}
