package unnamed;

import androidx.annotation.NonNull;

/**
 * Told each conference that changed (participants, mute or lock state).
 */
public interface ConferenceChangeListener extends ConferenceListener {
    void onConferenceChanged(@NonNull Conference conference);
}
