package unnamed;

import androidx.annotation.NonNull;

/**
 * The invite-participant dialog as its presenter drives it.
 */
public interface ParticipantInviteView {
    void setPresenter(ParticipantInvitePresenter presenter);

    void onNumberChanged(@NonNull String number);

    /** One of the {@link AudioMode} values. */
    void onAudioModeChanged(int mode);

    void setJoinAsAdmin(boolean joinAsAdmin);

    void setMuteWhenJoin(boolean muteWhenJoin);
}
