package unnamed;

import androidx.annotation.NonNull;

import com.welsanor.meetMe.data.ConferenceParticipant;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One meet-me conference: its number, title, participant count, lock state and user limit as the
 * conference list gives them, plus its participants keyed by their user number (Usernum).
 */
public final class Conference {

    @NonNull
    private final String conferenceNumber;
    @NonNull
    private final String name;
    @NonNull
    private HashMap<String, ConferenceParticipant> participantMap = new HashMap<>();
    private int participantCount;
    private boolean locked;
    private final int limit;

    public Conference(@NonNull String conferenceNumber, @NonNull String name, int participantCount,
                      boolean locked, int limit) {
        this.conferenceNumber = conferenceNumber;
        this.name = name;
        this.participantCount = participantCount;
        this.locked = locked;
        this.limit = limit;
    }

    @NonNull
    public String getConferenceNumber() {
        return conferenceNumber;
    }

    @NonNull
    public String getName() {
        return name;
    }

    public int getParticipantCount() {
        return participantCount;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * The participants keyed by user number; changes to the map change the conference.
     */
    @NonNull
    public HashMap<String, ConferenceParticipant> getParticipantMap() {
        return participantMap;
    }

    /**
     * The participants as a new list, in the map's iteration order.
     */
    @NonNull
    public ArrayList<ConferenceParticipant> getParticipants() {
        return new ArrayList<>(participantMap.values());
    }

    /**
     * Replaces all participants with the given ones and sets the count to match.
     */
    public void setParticipants(@NonNull ArrayList<ConferenceParticipant> participants) {
        HashMap<String, ConferenceParticipant> map = new HashMap<>();
        for (ConferenceParticipant participant : participants) {
            map.put(participant.identifier, participant);
        }
        participantMap = map;
        participantCount = map.size();
    }

    /**
     * Adds the participant, replacing one with the same user number.
     */
    public void addParticipant(@NonNull ConferenceParticipant participant) {
        participantMap.put(participant.identifier, participant);
    }

    public void setParticipantCount(int participantCount) {
        this.participantCount = participantCount;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
