package com.solnerel.pulsar_lead_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import io.flutter.plugin.common.MethodCall;

import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static final String[] CHANNELS = {DartSide.AUDIO, DartSide.STORAGE, DartSide.BROWSER, DartSide.RADAR};

    @Test
    public void eachChannelAnswersOnceTheAppStarts() {
        Security.addProvider(new AndroidKeyStoreProvider());
        DartSide dart = new DartSide();
        assertEquals(true, dart.call(DartSide.AUDIO, "cancelRecording").value);
        assertEquals(true, dart.call(DartSide.STORAGE, "deleteAll").value);
        assertEquals(false, dart.call(DartSide.BROWSER, "openUrl").value);
        assertEquals(false, dart.call(DartSide.RADAR, "getStatus").map().get("isPaired"));
    }

    @Test
    public void unknownAndNullMethodsAreNotImplementedOnEveryChannel() {
        DartSide dart = new DartSide();
        for (String channel : CHANNELS) {
            assertTrue(channel, dart.call(channel, "noSuchMethod").notImplemented);
            DartSide.Reply reply = new DartSide.Reply();
            dart.activity.getFlutterEngine().getDartExecutor().send(channel, new MethodCall(null, null), reply);
            assertTrue(channel, reply.notImplemented);
        }
    }

    @Test
    public void openUrlStartsBrowserOnlyForHttpAndHttps() {
        DartSide dart = new DartSide();
        String[][] opened = {{"https://example.org/a", "https://example.org/a"}, {"  http://example.org/b  ", "http://example.org/b"}};
        for (String[] url : opened) {
            assertEquals(true, dart.call(DartSide.BROWSER, "openUrl", "url", url[0]).value);
            Intent intent = shadowOf(dart.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url[1], intent.getDataString());
            assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
        for (String url : new String[]{"ftp://example.org", ""}) {
            assertEquals(false, dart.call(DartSide.BROWSER, "openUrl", "url", url).value);
        }
        assertEquals(false, dart.call(DartSide.BROWSER, "openUrl").value);
        assertNull(shadowOf(dart.activity).getNextStartedActivity());
    }
}
