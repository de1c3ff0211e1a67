package unnamed;

import android.media.AudioManager;

/**
 * Audio mode changes around calls.
 */
public final class AudioRoutes {

    private AudioRoutes() {
    }

    /** Puts the audio back into normal (no call, no ringtone) mode once calls and ringing are over. */
    public static void resetMode(AudioManager audioManager) {
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }
}
