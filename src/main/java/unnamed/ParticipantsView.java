package unnamed;

import androidx.annotation.NonNull;

import com.welsanor.meetMe.data.ConferenceParticipant;

import java.util.ArrayList;

/**
 * The participant list of one conference as its presenter drives it.
 */
public interface ParticipantsView {
    void setPresenter(ParticipantsPresenter presenter);

    /** Whether the screen can be updated now. */
    boolean isActive();

    void setRefreshing(boolean refreshing);

    void showParticipants(@NonNull ArrayList<ConferenceParticipant> participants);

    void showError(@NonNull String errorMessage);

    /** Redraws the row at the position (its selection changed). */
    void notifyItemChanged(int position);

    /** Redraws every row (the selection was cleared). */
    void notifyDataChanged();
}
