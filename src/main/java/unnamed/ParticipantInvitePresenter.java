package unnamed;

import androidx.annotation.NonNull;

/**
 * What the invite-participant dialog asks of its presenter.
 */
public interface ParticipantInvitePresenter {
    /** Shows the current choices in the dialog. */
    void start();

    /** A number was picked outside the dialog (contact picker). */
    void onNumberChanged(@NonNull String number);

    void pickContact();

    String getGroupId();

    void setGroupId(@NonNull String groupId);

    void toggleJoinAsAdmin();

    void toggleMuteWhenJoin();

    void setAudioMode(int mode);

    /** Sends the invitation; false leaves the dialog open to correct the number. */
    boolean invite(@NonNull PasswordField numberField);
}
