package com.solnerel.pulsar_lead_mobile;

import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AndroidKeyStoreProvider;

/** Starts the app and, as the Dart side, sends one call on each of its four channels. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Security.addProvider(new AndroidKeyStoreProvider()); // the device's keystore
        DartSide dart = new DartSide();
        System.out.println("audio_recorder cancelRecording -> " + dart.call(DartSide.AUDIO, "cancelRecording"));
        System.out.println("secure_storage write -> " + dart.call(DartSide.STORAGE, "write", "key", "token", "value", "abc"));
        System.out.println("external_browser openUrl -> " + dart.call(DartSide.BROWSER, "openUrl", "url", "https://example.org"));
        System.out.println("wallet_radar getStatus -> " + dart.call(DartSide.RADAR, "getStatus"));
    }
}
