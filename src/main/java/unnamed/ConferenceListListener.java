package unnamed;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * Told the whole conference list, sorted by conference number, after each change.
 */
public interface ConferenceListListener extends ConferenceListener {
    void onConferenceListReceived(@NonNull ArrayList<Conference> conferenceList);
}
