package com.solnerel.pulsar_lead_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationListenerService;

import standin.SalesBackend;

@RunWith(RobolectricTestRunner.class)
public class WalletListenerTest {
    private final DartSide dart = new DartSide();
    private final SalesBackend backend = new SalesBackend("tok", "{}");

    public WalletListenerTest() throws Exception {
    }

    @After
    public void stopBackend() {
        backend.close();
    }

    static WalletNotificationListenerService startListener() {
        WalletNotificationListenerService service = Robolectric.buildService(WalletNotificationListenerService.class).create().get();
        service.onListenerConnected();
        return service;
    }

    static void post(WalletNotificationListenerService service, String pkg, String title, String text) {
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), "pagos")
                .setContentTitle(title).setContentText(text).build();
        service.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    /** The events the backend received once the sends asked for so far are done. */
    private java.util.List<String> received() throws InterruptedException {
        dart.call(DartSide.RADAR, "flushQueue").await();
        return backend.events();
    }

    private void pair() {
        dart.call(DartSide.RADAR, "saveConfig", "deviceToken", "tok", "apiBaseUrl", backend.baseUrl(),
                "allowedPackages", Collections.singletonList("com.bcp.yape"));
    }

    @Test
    public void paymentNotificationsAreReportedAndSpoken() throws Exception {
        pair();
        WalletNotificationListenerService service = startListener();
        post(service, "com.bcp.yape", "Yape", "Ana te envió S/ 5");
        post(service, "com.bcp.yape", "Yape", "Luis te envió S/ 7");
        assertEquals(2, received().size());
        JSONObject first = new JSONObject(received().get(0));
        assertEquals("com.bcp.yape", first.getString("packageName"));
        assertEquals("Ana te envió S/ 5", first.getString("text"));
        assertEquals("Luis te envió S/ 7", new JSONObject(received().get(1)).getString("text"));
        assertTrue(dart.call(DartSide.RADAR, "getStatus").map().get("recentLogsJson").toString().contains("Luis te envió"));
        assertEquals(Arrays.asList("Yape. Ana te envió S/ 5", "Yape. Luis te envió S/ 7"), DartSide.readyVoice().getSpokenTextList());

        dart.call(DartSide.RADAR, "setVoiceEnabled", "enabled", false);
        post(service, "com.bcp.yape", "Yape", "Eva te envió S/ 9");
        assertEquals(3, received().size());
        assertEquals(2, DartSide.readyVoice().getSpokenTextList().size());
    }

    @Test
    public void otherAppsAndADisabledRadarAreIgnored() throws Exception {
        WalletNotificationListenerService service = startListener();
        post(service, "com.bcp.yape", "Yape", "sin vincular");
        pair();
        post(service, "com.whatsapp", "Ana", "hola");
        dart.call(DartSide.RADAR, "setEnabled", "enabled", false);
        post(service, "com.bcp.yape", "Yape", "apagado");
        assertEquals(0, received().size());
        assertEquals(0, dart.call(DartSide.RADAR, "getStatus").map().get("pendingQueueCount"));
        assertEquals(null, org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void serviceConnectionAndRebindAreSeen() {
        WalletNotificationListenerService service = startListener();
        assertEquals(true, dart.call(DartSide.RADAR, "getStatus").map().get("serviceConnected"));
        service.onListenerDisconnected();
        assertEquals(false, dart.call(DartSide.RADAR, "getStatus").map().get("serviceConnected"));
        assertEquals(true, dart.call(DartSide.RADAR, "rebindService").value);
        assertEquals(1, ShadowNotificationListenerService.getRebindRequestCount());
    }

    @Test
    public void resumeStartsTheListenerAndSchedulesOneDelayedStart() {
        dart.controller.pause().resume();
        pair();
        dart.controller.pause().resume();
        DartSide.grantListenerAccess();
        dart.call(DartSide.RADAR, "setEnabled", "enabled", false);
        dart.controller.pause().resume();
        assertEquals(0, ShadowNotificationListenerService.getRebindRequestCount());
        assertFalse(WalletNotificationListenerService.rebindScheduled);

        dart.call(DartSide.RADAR, "setEnabled", "enabled", true);
        dart.controller.pause().resume().pause().resume();
        assertEquals(3, ShadowNotificationListenerService.getRebindRequestCount());
        assertTrue(WalletNotificationListenerService.rebindScheduled);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1199));
        assertEquals(3, ShadowNotificationListenerService.getRebindRequestCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(4, ShadowNotificationListenerService.getRebindRequestCount());
        assertFalse(WalletNotificationListenerService.rebindScheduled);
        dart.controller.pause().resume();
        assertTrue(WalletNotificationListenerService.rebindScheduled);
    }
}
