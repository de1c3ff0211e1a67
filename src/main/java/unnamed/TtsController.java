package unnamed;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;
import java.util.UUID;

/**
 * Speaks announcements (such as the caller of an incoming call) through Android's text to speech,
 * in the device's language. The engine starts asynchronously; callback hears when it is ready
 * and how each utterance goes. Text spoken before it is ready is dropped.
 */
public final class TtsController {

    /** One text to speak, with the id the progress callbacks report. */
    public static final class Utterance {
        public final String text;
        public final String id;

        Utterance(String text, String id) {
            this.text = text;
            this.id = id;
        }
    }

    private final LocaleCallback callback;
    private final TextToSpeech textToSpeech;
    private boolean enabled = false;

    public TtsController(Context context, LocaleCallback callback) {
        this.callback = callback;
        this.textToSpeech = new TextToSpeech(context, status -> onInit(status));
        this.textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                TtsController.this.callback.onStart();
            }

            @Override
            public void onDone(String utteranceId) {
                TtsController.this.callback.onReset();
            }

            @Override
            public void onError(String utteranceId) {
                TtsController.this.callback.onStop();
            }
        });
    }

    private void onInit(int status) {
        enabled = status == TextToSpeech.SUCCESS;
        if (enabled) {
            Locale locale = Locale.getDefault();
            int result = textToSpeech.setLanguage(locale);
            callback.onLocaleChanged(locale, result >= TextToSpeech.LANG_AVAILABLE);
        }
        callback.onEnabledChanged(enabled);
    }

    public Utterance buildUtterance(String text) {
        return new Utterance(text, UUID.randomUUID().toString());
    }

    public void speak(Utterance utterance) {
        if (!enabled) {
            Logger2.warn("TTS not ready, dropping announcement");
            return;
        }
        textToSpeech.speak(utterance.text, TextToSpeech.QUEUE_FLUSH, null, utterance.id);
    }

    /** Stops speaking and releases the engine; call when the owning screen or service is destroyed. */
    public void shutdown() {
        enabled = false;
        textToSpeech.stop();
        textToSpeech.shutdown();
    }
}
