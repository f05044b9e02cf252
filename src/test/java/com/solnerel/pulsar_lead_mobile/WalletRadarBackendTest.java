package com.solnerel.pulsar_lead_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SalesBackend;

@RunWith(RobolectricTestRunner.class)
public class WalletRadarBackendTest {
    private final DartSide dart = new DartSide();
    private SalesBackend backend;

    @After
    public void stopBackend() {
        if (backend != null) backend.close();
    }

    private void pair(String token, String baseUrl) {
        dart.call(DartSide.RADAR, "saveConfig", "deviceToken", token, "apiBaseUrl", baseUrl,
                "allowedPackages", Collections.singletonList("com.bcp.yape"));
    }

    private Map<String, Object> call(String method) throws InterruptedException {
        return dart.call(DartSide.RADAR, method).await().map();
    }

    @Test
    public void heartbeatReachesTheBackendOnlyWhenPairedAndAccepted() throws Exception {
        assertEquals(false, call("sendHeartbeat").get("ok"));
        backend = new SalesBackend("tok", "{\"message\":\"Conectado\"}");
        pair("tok", backend.baseUrl());
        assertEquals(true, call("sendHeartbeat").get("ok"));
        JSONObject event = new JSONObject(backend.events().get(0));
        assertEquals("heartbeat", event.getString("type"));
        assertEquals(true, event.getBoolean("heartbeat"));
        assertEquals("Prueba de conexión en vivo", event.getString("message"));

        pair("other", backend.baseUrl());
        assertEquals(false, call("sendHeartbeat").get("ok"));
        assertEquals(1, backend.events().size());
        assertEquals(0, call("getStatus").get("pendingQueueCount"));
        JSONArray log = new JSONArray((String) call("getStatus").get("recentLogsJson"));
        assertEquals(3, log.length());
        assertEquals(true, log.getJSONObject(1).getBoolean("ok"));
        assertEquals("Conectado", log.getJSONObject(1).getString("message"));
        assertEquals(false, log.getJSONObject(2).getBoolean("ok"));
    }

    @Test
    public void syncAppliesTheBackendsSettingsButNotOverTheLocalVoiceChoice() throws Exception {
        backend = new SalesBackend("tok", "{\"allowedPackages\":[\"pe.bim\",\"com.bcp.yape\"],\"enabled\":false,\"voiceEnabled\":false}");
        pair("tok", backend.baseUrl());
        assertEquals(true, call("syncConfig").get("ok"));
        Map<String, Object> status = call("getStatus");
        assertEquals(Arrays.asList("pe.bim", "com.bcp.yape"), status.get("allowedPackages"));
        assertEquals(false, status.get("enabled"));
        assertEquals(false, status.get("voiceEnabled"));

        dart.call(DartSide.RADAR, "setVoiceEnabled", "enabled", true);
        call("syncConfig");
        assertEquals(true, call("getStatus").get("voiceEnabled"));
    }

    @Test
    public void queuedNotificationsAreFlushedInOrder() throws Exception {
        SalesBackend down = new SalesBackend("tok", "{}");
        down.close();
        pair("tok", down.baseUrl());
        WalletListenerTest.post(WalletListenerTest.startListener(), "com.bcp.yape", "Yape", "S/ 5 de Ana");
        WalletListenerTest.post(WalletListenerTest.startListener(), "com.bcp.yape", "Yape", "S/ 7 de Luis");
        Map<String, Object> failed = call("flushQueue");
        assertEquals(0, failed.get("sent"));
        assertEquals(2, failed.get("pending"));
        assertEquals(2, call("getStatus").get("pendingQueueCount"));

        backend = new SalesBackend("tok", "{}");
        pair("tok", backend.baseUrl());
        Map<String, Object> flushed = call("flushQueue");
        assertEquals(2, flushed.get("sent"));
        assertEquals(0, flushed.get("pending"));
        assertEquals(0, call("getStatus").get("pendingQueueCount"));
        assertEquals("S/ 5 de Ana", new JSONObject(backend.events().get(0)).getString("text"));
        assertEquals("S/ 7 de Luis", new JSONObject(backend.events().get(1)).getString("text"));
        assertTrue(call("getStatus").get("recentLogsJson").toString().contains("payment_notification"));
    }
}
