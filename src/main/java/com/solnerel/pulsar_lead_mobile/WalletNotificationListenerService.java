package com.solnerel.pulsar_lead_mobile;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import kotlin.text.StringsKt;

import org.json.JSONObject;

import unnamed.RadarConfig;
import unnamed.RadarService;
import unnamed.VoiceAnnouncer;

/**
 * Listens for payment notifications from the allowed wallet apps, reports each to the backend and
 * reads it aloud while the voice is on.
 */
public final class WalletNotificationListenerService extends NotificationListenerService {
    public static volatile boolean isConnected = false;
    /** Set while a delayed start from MainActivity.onResume is waiting to run. */
    public static volatile boolean rebindScheduled = false;

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        isConnected = true;
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        isConnected = false;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Context context = getApplicationContext();
        String token = RadarConfig.INSTANCE.deviceToken(context);
        if (!RadarConfig.isEnabled(context) || token == null || StringsKt.isBlank(token)
                || !RadarConfig.allowedPackages(context).contains(sbn.getPackageName())) {
            return;
        }
        Bundle extras = sbn.getNotification().extras;
        String title = String.valueOf(extras.getCharSequence(Notification.EXTRA_TITLE, ""));
        String text = String.valueOf(extras.getCharSequence(Notification.EXTRA_TEXT, ""));
        try {
            JSONObject payload = new JSONObject()
                    .put("packageName", sbn.getPackageName())
                    .put("title", title)
                    .put("text", text)
                    .put("postedAt", sbn.getPostTime());
            RadarService.sendEvent(context, payload, title + ": " + text, "payment_notification", true, null);
        } catch (Exception ignored) {
            // A payload that cannot be built is not sent.
        }
        boolean voiceEnabled = context.getSharedPreferences("solnerel_wallet_radar_store_v1", Context.MODE_PRIVATE)
                .getBoolean("voice_enabled", true);
        if (voiceEnabled) {
            VoiceAnnouncer.INSTANCE.announce(context, title + ". " + text);
        }
    }
}
