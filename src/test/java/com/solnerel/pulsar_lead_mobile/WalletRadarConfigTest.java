package com.solnerel.pulsar_lead_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationListenerService;

@RunWith(RobolectricTestRunner.class)
public class WalletRadarConfigTest {
    private final DartSide dart = new DartSide();

    private Map<String, Object> status() {
        return dart.call(DartSide.RADAR, "getStatus").map();
    }

    @Test
    public void saveConfigIsSeenInStatusAndClearConfigEmptiesIt() {
        Map<String, Object> empty = status();
        assertEquals(false, empty.get("isPaired"));
        assertEquals(true, empty.get("voiceEnabled"));
        assertEquals("/sales/wallet-radar/events", empty.get("eventsPath"));
        assertEquals("[]", empty.get("recentLogsJson"));
        assertEquals(0, empty.get("pendingQueueCount"));

        assertEquals("INVALID_ARGS", dart.call(DartSide.RADAR, "saveConfig", "deviceToken", " ", "apiBaseUrl", "http://127.0.0.1:1").errorCode);
        assertEquals("INVALID_ARGS", dart.call(DartSide.RADAR, "saveConfig", "deviceToken", "tok").errorCode);
        assertEquals(false, status().get("isPaired"));

        assertEquals(true, dart.call(DartSide.RADAR, "saveConfig", "deviceToken", "tok", "apiBaseUrl", "http://127.0.0.1:1",
                "deviceName", "Caja 1", "companyName", "Bodega Sol", "allowedPackages", Arrays.asList("com.bcp.yape", "pe.bim")).value);
        Map<String, Object> saved = status();
        assertEquals(true, saved.get("isPaired"));
        assertEquals(true, saved.get("enabled"));
        assertEquals("Caja 1", saved.get("deviceName"));
        assertEquals("Bodega Sol", saved.get("companyName"));
        assertEquals("http://127.0.0.1:1", saved.get("apiBaseUrl"));
        assertEquals("/sales/wallet-radar/events", saved.get("eventsPath"));
        assertEquals(Arrays.asList("com.bcp.yape", "pe.bim"), saved.get("allowedPackages"));
        assertEquals(false, saved.get("notificationAccessGranted"));
        assertEquals(false, saved.get("serviceConnected"));
        assertEquals(false, saved.get("ignoringBatteryOptimizations"));
        assertEquals("Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")", saved.get("androidVersion"));
        assertTrue(saved.containsKey("deviceModel"));

        dart.call(DartSide.RADAR, "saveConfig", "deviceToken", "tok", "apiBaseUrl", "http://127.0.0.1:1", "enabled", false, "eventsPath", "/ev");
        assertEquals(false, status().get("enabled"));
        assertEquals("/ev", status().get("eventsPath"));

        assertEquals(true, dart.call(DartSide.RADAR, "clearConfig").value);
        assertEquals(empty, status());
    }

    @Test
    public void switchesAreSeenInStatus() {
        dart.call(DartSide.RADAR, "setEnabled", "enabled", false);
        assertEquals(false, status().get("enabled"));
        dart.call(DartSide.RADAR, "setEnabled", "enabled", true);
        assertEquals(true, status().get("enabled"));
        dart.call(DartSide.RADAR, "setEnabled");
        assertEquals(false, status().get("enabled"));

        dart.call(DartSide.RADAR, "setVoiceEnabled", "enabled", false);
        assertEquals(false, status().get("voiceEnabled"));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("solnerel_wallet_radar_store_v1", 0)
                .getBoolean("voice_local_override", false));
    }

    @Test
    public void listenerStartsOnSaveAndEnableOnlyWithAccess() {
        dart.call(DartSide.RADAR, "saveConfig", "deviceToken", "tok", "apiBaseUrl", "http://127.0.0.1:1");
        dart.call(DartSide.RADAR, "setEnabled", "enabled", true);
        assertEquals(0, ShadowNotificationListenerService.getRebindRequestCount());
        DartSide.grantListenerAccess();
        assertEquals(true, status().get("notificationAccessGranted"));
        dart.call(DartSide.RADAR, "saveConfig", "deviceToken", "tok", "apiBaseUrl", "http://127.0.0.1:1", "enabled", false);
        assertEquals(0, ShadowNotificationListenerService.getRebindRequestCount());
        dart.call(DartSide.RADAR, "saveConfig", "deviceToken", "tok", "apiBaseUrl", "http://127.0.0.1:1");
        assertEquals(1, ShadowNotificationListenerService.getRebindRequestCount());
        dart.call(DartSide.RADAR, "setEnabled", "enabled", true);
        assertEquals(2, ShadowNotificationListenerService.getRebindRequestCount());
    }

    @Test
    public void testVoiceSpeaks() {
        assertEquals(true, dart.call(DartSide.RADAR, "testVoice").value);
        assertEquals("Radar de cobros Pulsar Lead activo. Yape recibido de un sol, código 5, 9, 3.",
                DartSide.readyVoice().getLastSpokenText());
    }

    @Test
    public void settingsScreensStartOrFallBack() {
        assertEquals(true, dart.call(DartSide.RADAR, "openNotificationSettings").value);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(dart.activity).getNextStartedActivity().getAction());

        assertEquals(true, dart.call(DartSide.RADAR, "requestIgnoreBatteryOptimizations").value);
        Intent request = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", request.getAction());
        assertEquals("package:com.solnerel.pulsar_lead_mobile", request.getDataString());

        // Activities that no app handles now fail to start, as on a device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(false, dart.call(DartSide.RADAR, "requestIgnoreBatteryOptimizations").value);
        assertNull(shadowOf(dart.activity).getNextStartedActivity());
        Intent general = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new android.content.pm.ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "Settings";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(general, settings);
        assertEquals(true, dart.call(DartSide.RADAR, "requestIgnoreBatteryOptimizations").value);
        assertEquals(general.getAction(), shadowOf(dart.activity).getNextStartedActivity().getAction());
    }
}
