package unnamed;

import androidx.appcompat.app.AppCompatActivity;

/**
 * What a conference's participant list and details screen ask of its presenter.
 */
public interface ParticipantsPresenter {
    void start();

    void subscribe();

    void unsubscribe();

    void loadParticipants();

    /** Starts multi-selection at the position; false when it is already on. */
    boolean startContextualMode(AppCompatActivity activity, int position);

    boolean isContextualModeActive();

    boolean isSelected(int position);

    void toggleSelection(int position);

    /** A single tap on a participant. */
    void onParticipantClicked(int position);

    /** The empty list's "invite someone" was tapped. */
    void dismiss();

    void muteAll();

    void unmuteAll();

    /** Mutes the participants that are not admins. */
    void disableTalkAll();

    /** Unmutes the participants that are not admins. */
    void enableTalkAll();

    /** Kicks everyone. */
    void hangUp();

    /** Kicks the participants that are not admins. */
    void endConference();
}
