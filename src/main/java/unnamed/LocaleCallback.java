package unnamed;

import java.util.Locale;

/**
 * Hears the text-to-speech engine of a {@link TtsController}: whether it became usable, which
 * language it speaks, and the start, failure (onStop) and end (onReset) of each utterance.
 */
public interface LocaleCallback {
    void onEnabledChanged(boolean enabled);

    void onLocaleChanged(Locale locale, boolean success);

    void onStart();

    void onStop();

    void onReset();
}
