package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function3;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers syncConfig (kind 1, the only one used) with {ok, message} on the main thread, after it has
 * written the backend's settings to the store: allowedPackages and enabled, and voiceEnabled only
 * while the user has not chosen the voice setting on this device.
 */
public final class SyncResultCallback implements Function3<Object, Object, Object, Unit> {
    private final Handler handler;
    private final MethodChannel.Result result;
    private final Context context;

    public SyncResultCallback(Handler handler, MethodChannel.Result result, Context context, int kind) {
        this.handler = handler;
        this.result = result;
        this.context = context;
    }

    @Override
    public Unit invoke(Object ok, Object message, Object settings) {
        if (settings != null) {
            JSONObject reply = (JSONObject) settings;
            SharedPreferences prefs = RadarConfig.store(context);
            SharedPreferences.Editor store = prefs.edit();
            JSONArray packages = reply.optJSONArray("allowedPackages");
            if (packages != null) {
                store.putString(RadarConfig.KEY_PACKAGES, packages.toString());
            }
            if (reply.has("enabled")) {
                store.putBoolean("enabled", reply.optBoolean("enabled"));
            }
            if (reply.has("voiceEnabled") && !prefs.getBoolean("voice_local_override", false)) {
                store.putBoolean("voice_enabled", reply.optBoolean("voiceEnabled"));
            }
            store.apply();
        }
        handler.post(() -> result.success(MapsKt.mapOf(new Pair[]{
                new Pair("ok", ok),
                new Pair("message", message)
        })));
        return Unit.INSTANCE;
    }
}
