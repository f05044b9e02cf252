package unnamed;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Speaks texts in Spanish through one TextToSpeech engine. Texts asked for before the engine is
 * ready are spoken once it is.
 */
public final class VoiceAnnouncer {
    public static final VoiceAnnouncer INSTANCE = new VoiceAnnouncer();
    private TextToSpeech engine;
    private boolean ready;
    private final List<String> waiting = new ArrayList<>();

    private VoiceAnnouncer() {
    }

    public synchronized void announce(Context context, String text) {
        if (engine == null) {
            engine = new TextToSpeech(context.getApplicationContext(), this::onInit);
        }
        if (ready) {
            speak(text);
        } else {
            waiting.add(text);
        }
    }

    private synchronized void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            // The engine could not start: a later announce tries a new one.
            engine.shutdown();
            engine = null;
            waiting.clear();
            return;
        }
        engine.setLanguage(new Locale("es", "PE"));
        ready = true;
        for (String text : waiting) {
            speak(text);
        }
        waiting.clear();
    }

    private void speak(String text) {
        engine.speak(text, TextToSpeech.QUEUE_ADD, null, "radar-" + System.nanoTime());
    }
}
