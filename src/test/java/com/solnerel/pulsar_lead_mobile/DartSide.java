package com.solnerel.pulsar_lead_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import unnamed.VoiceAnnouncer;

/** The Dart side's part: starts MainActivity and sends calls on its channels, as Flutter would. */
final class DartSide {
    static final String AUDIO = "com.solnerel/audio_recorder";
    static final String STORAGE = "com.solnerel/secure_storage";
    static final String BROWSER = "com.solnerel/external_browser";
    static final String RADAR = "com.solnerel/wallet_radar";

    {
        WalletNotificationListenerService.isConnected = false;
        WalletNotificationListenerService.rebindScheduled = false;
        try {
            // The app keeps one speech engine for its life; each test is a new app.
            for (String field : new String[]{"engine", "ready"}) {
                java.lang.reflect.Field state = VoiceAnnouncer.class.getDeclaredField(field);
                state.setAccessible(true);
                state.set(VoiceAnnouncer.INSTANCE, field.equals("ready") ? false : null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();

    /** The user grants the app notification-listener access. */
    static void grantListenerAccess() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "enabled_notification_listeners",
                "com.solnerel.pulsar_lead_mobile/com.solnerel.pulsar_lead_mobile.WalletNotificationListenerService");
    }

    /** The speech engine the app made, made ready as the device's engine would. */
    static ShadowTextToSpeech readyVoice() {
        ShadowTextToSpeech voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        voice.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return voice;
    }

    /** Sends method with arguments given as key, value, key, value... */
    Reply call(String channel, String method, Object... keyValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            arguments.put((String) keyValues[i], keyValues[i + 1]);
        }
        Reply reply = new Reply();
        activity.getFlutterEngine().getDartExecutor().send(channel, new MethodCall(method, arguments), reply);
        return reply;
    }

    /** What a channel answered; await() waits for an answer that comes later on the main thread. */
    static final class Reply implements MethodChannel.Result {
        int answers;
        Object value;
        String errorCode;
        boolean notImplemented;

        @Override public void success(Object result) { answers++; value = result; }
        @Override public void error(String code, String message, Object details) { answers++; errorCode = code; }
        @Override public void notImplemented() { answers++; notImplemented = true; }

        Reply await() throws InterruptedException {
            for (int i = 0; i < 1000 && answers == 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (answers == 0) Thread.sleep(10);
            }
            return this;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> map() {
            return (Map<String, Object>) value;
        }

        @Override public String toString() {
            return notImplemented ? "notImplemented" : errorCode != null ? "error " + errorCode : String.valueOf(value);
        }
    }
}
