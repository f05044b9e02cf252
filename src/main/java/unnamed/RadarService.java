package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.notification.NotificationListenerService;

import com.solnerel.pulsar_lead_mobile.WalletNotificationListenerService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the sales backend and starts the notification listener. An event is one POST of JSON to
 * apiBaseUrl + eventsPath with the device token as a bearer token. Sends run one at a time, in the
 * order they were asked for, on a thread of their own; callbacks are called there.
 */
public final class RadarService {
    private static final ExecutorService network = Executors.newSingleThreadExecutor();

    private RadarService() {
    }

    /** Sends one event; callback, when given, gets (ok, message). */
    public static void sendEvent(Context context, JSONObject payload, String message, String type,
            boolean queueOnFailure, Function2<? super Boolean, ? super String, Unit> callback) throws JSONException {
        sync(context, payload, message, type, queueOnFailure, false, callback == null ? null
                : (ok, reply, settings) -> callback.invoke(ok, reply));
    }

    /**
     * Sends one event like sendEvent; callback gets (ok, message, settings), the settings being the
     * backend's reply when the send succeeded and applySettings is true, and null otherwise.
     */
    public static void sync(Context context, JSONObject payload, String message, String type, boolean queueOnFailure,
            boolean applySettings, Function3<? super Boolean, ? super String, ? super JSONObject, Unit> callback)
            throws JSONException {
        Context app = context.getApplicationContext();
        JSONObject event = payload.put("type", type).put("message", message);
        network.execute(() -> {
            JSONObject reply = null;
            String replyMessage = message;
            try {
                reply = post(app, event);
                replyMessage = reply.optString("message", message);
            } catch (IOException e) {
                replyMessage = failure(e);
                if (queueOnFailure) {
                    RadarConfig.savePendingQueue(app, RadarConfig.pendingQueue(app).put(event));
                }
            }
            RadarConfig.log(app, type, replyMessage, reply != null);
            if (callback != null) {
                callback.invoke(reply != null, replyMessage, applySettings ? reply : null);
            }
        });
    }

    /** Resends the queued events in order until one fails; callback gets (sent, pending). */
    public static void flushQueue(Context context, Function2<? super Integer, ? super Integer, Unit> callback) {
        Context app = context.getApplicationContext();
        network.execute(() -> {
            JSONArray queue = RadarConfig.pendingQueue(app);
            int sent = 0;
            while (sent < queue.length()) {
                JSONObject event = queue.optJSONObject(sent);
                try {
                    post(app, event);
                    RadarConfig.log(app, event.optString("type"), event.optString("message"), true);
                } catch (IOException e) {
                    RadarConfig.log(app, event.optString("type"), failure(e), false);
                    break;
                }
                sent++;
            }
            JSONArray left = new JSONArray();
            for (int i = sent; i < queue.length(); i++) {
                left.put(queue.opt(i));
            }
            RadarConfig.savePendingQueue(app, left);
            callback.invoke(sent, left.length());
        });
    }

    /** Asks Android to bind the notification listener. */
    public static void startListener(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationListenerService.requestRebind(new ComponentName(context, WalletNotificationListenerService.class));
        }
    }

    /** Forces a fresh bind: the listener is disabled and enabled again, then bound. */
    public static boolean rebind(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ComponentName component = new ComponentName(context, WalletNotificationListenerService.class);
            pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
            startListener(context);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** POSTs the event and returns the backend's JSON reply; any failure is an IOException. */
    private static JSONObject post(Context context, JSONObject event) throws IOException {
        String token = RadarConfig.INSTANCE.deviceToken(context);
        String baseUrl = RadarConfig.apiBaseUrl(context);
        if (token == null || StringsKt.isBlank(token) || StringsKt.isBlank(baseUrl)) {
            throw new IOException("Dispositivo no vinculado");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + RadarConfig.eventsPath(context)).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(event.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status);
            }
            String body = read(connection.getInputStream());
            return StringsKt.isBlank(body) ? new JSONObject() : new JSONObject(body);
        } catch (JSONException e) {
            throw new IOException("Respuesta inválida del servidor", e);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }

    private static String failure(IOException e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }
}
