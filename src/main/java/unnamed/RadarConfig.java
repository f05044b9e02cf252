package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The wallet radar's settings, pairing and pending events, kept in the store that MainActivity
 * reads and clears.
 */
public final class RadarConfig {
    public static final RadarConfig INSTANCE = new RadarConfig();
    static final String STORE = "solnerel_wallet_radar_store_v1";
    static final String DEFAULT_EVENTS_PATH = "/sales/wallet-radar/events";
    private static final String KEY_TOKEN = "device_token";
    private static final String KEY_BASE_URL = "api_base_url";
    private static final String KEY_EVENTS_PATH = "events_path";
    static final String KEY_PACKAGES = "allowed_packages";
    private static final String KEY_QUEUE = "pending_queue";
    private static final String KEY_LOG = "recent_log";
    private static final int MAX_LOG_ENTRIES = 30;

    private RadarConfig() {
    }

    static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    public void save(Context context, String token, String baseUrl, String deviceName, String companyName,
            List allowedPackages, boolean enabled, String eventsPath) {
        store(context).edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_BASE_URL, baseUrl)
                .putString("device_name", deviceName)
                .putString("company_name", companyName)
                .putString(KEY_PACKAGES, new JSONArray(allowedPackages).toString())
                .putBoolean("enabled", enabled)
                .putString(KEY_EVENTS_PATH, eventsPath)
                .apply();
    }

    public String deviceToken(Context context) {
        return store(context).getString(KEY_TOKEN, null);
    }

    public int pendingQueueCount(Context context) {
        return pendingQueue(context).length();
    }

    /** True when the user has granted this app notification-listener access. */
    public static boolean hasNotificationAccess(Context context) {
        String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (listeners == null) {
            return false;
        }
        for (String component : listeners.split(":")) {
            if (component.startsWith(context.getPackageName() + "/")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEnabled(Context context) {
        return store(context).getBoolean("enabled", true);
    }

    public static String apiBaseUrl(Context context) {
        return store(context).getString(KEY_BASE_URL, "");
    }

    public static String eventsPath(Context context) {
        return store(context).getString(KEY_EVENTS_PATH, DEFAULT_EVENTS_PATH);
    }

    public static List<String> allowedPackages(Context context) {
        List<String> packages = new ArrayList<>();
        JSONArray array = parseArray(store(context).getString(KEY_PACKAGES, "[]"));
        for (int i = 0; i < array.length(); i++) {
            packages.add(array.optString(i));
        }
        return packages;
    }

    static JSONArray pendingQueue(Context context) {
        return parseArray(store(context).getString(KEY_QUEUE, "[]"));
    }

    static void savePendingQueue(Context context, JSONArray queue) {
        store(context).edit().putString(KEY_QUEUE, queue.toString()).apply();
    }

    /** Adds one send to recent_log, keeping the newest MAX_LOG_ENTRIES. */
    static void log(Context context, String type, String message, boolean ok) {
        JSONArray entries = parseArray(store(context).getString(KEY_LOG, "[]"));
        JSONArray kept = new JSONArray();
        for (int i = Math.max(0, entries.length() - MAX_LOG_ENTRIES + 1); i < entries.length(); i++) {
            kept.put(entries.opt(i));
        }
        try {
            kept.put(new JSONObject().put("time", System.currentTimeMillis()).put("type", type)
                    .put("message", message).put("ok", ok));
        } catch (JSONException ignored) {
        }
        store(context).edit().putString(KEY_LOG, kept.toString()).apply();
    }

    private static JSONArray parseArray(String json) {
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
