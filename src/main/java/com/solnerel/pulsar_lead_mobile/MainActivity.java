package com.solnerel.pulsar_lead_mobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.List;
import java.util.Objects;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;

import unnamed.ActivityCompanion;
import unnamed.ChannelDispatcher;
import unnamed.ChannelResultCallback;
import unnamed.MediaRecorderFactory;
import unnamed.PermissionHelper;
import unnamed.RadarConfig;
import unnamed.RadarService;
import unnamed.ReceiverFunction;
import unnamed.ServiceStarter;
import unnamed.SyncResultCallback;
import unnamed.VoiceAnnouncer;

/**
 * This is the Flutter host activity. It bridges four method channels to native code: audio
 * recording, encrypted key-value storage, opening URLs in an external browser, and the
 * payment-notification radar.
 */
public final class MainActivity extends FlutterActivity {
    private static final String AUDIO_CHANNEL = "com.solnerel/audio_recorder";
    private static final String EXTERNAL_BROWSER_CHANNEL = "com.solnerel/external_browser";
    private static final int REQ_RECORD_AUDIO = 4102;
    private static final String SECURE_STORAGE_CHANNEL = "com.solnerel/secure_storage";
    private static final String WALLET_RADAR_CHANNEL = "com.solnerel/wallet_radar";
    public static final ActivityCompanion Companion = new ActivityCompanion();
    private MediaRecorder mediaRecorder;
    private MethodChannel.Result pendingPermissionResult;
    private long recordStartMs;
    /**
     * The vault is resolved through getSecureVault on each storage call and is shared by all of
     * them.
     */
    private final Lazy secureVault = LazyKt.lazy(new ReceiverFunction(10, this));
    private String currentAudioPath = null;

    /**
     * These static entry points forward to the private channel handlers.
     */
    public static void onWalletRadarCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        walletRadarCallHandler(activity, call, result);
    }

    public static void onExternalBrowserCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        externalBrowserCallHandler(activity, call, result);
    }

    public static void onAudioRecorderCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        audioRecorderCallHandler(activity, call, result);
    }

    /**
     * This builds a new vault on each call. The shared instance is the one held in secureVault.
     */
    public static SecureVault createSecureVault(MainActivity activity) {
        return secureVaultFor(activity);
    }

    public static void onSecureStorageCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        secureStorageCallHandler(activity, call, result);
    }

    private final SecureVault getSecureVault() {
        return (SecureVault) this.secureVault.getValue();
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Each channel name must match the name used on the Dart side, or calls from Dart reach no
        // handler.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), AUDIO_CHANNEL)
                .setMethodCallHandler(new ChannelDispatcher(this, 0));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), SECURE_STORAGE_CHANNEL)
                .setMethodCallHandler(new ChannelDispatcher(this, 1));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), EXTERNAL_BROWSER_CHANNEL)
                .setMethodCallHandler(new ChannelDispatcher(this, 2));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), WALLET_RADAR_CHANNEL)
                .setMethodCallHandler(new ChannelDispatcher(this, 3));
    }

    /**
     * An unknown or null method name replies notImplemented.
     */
    private static final void audioRecorderCallHandler(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "stopRecording":
                    activity.handleStopRecording(result);
                    return;
                case "startRecording":
                    activity.handleStartRecording(result);
                    return;
                case "requestPermission":
                    activity.handleRequestPermission(result);
                    return;
                case "cancelRecording":
                    activity.handleCancelRecording(result);
                    return;
                default:
                    break;
            }
        }
        result.notImplemented();
    }

    /**
     * This replies true even when nothing was recording.
     */
    private final void handleCancelRecording(MethodChannel.Result result) {
        releaseRecorder(true);
        result.success(true);
    }

    private final void handleRequestPermission(MethodChannel.Result result) {
        if (PermissionHelper.checkSelfPermission(this, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
            result.success(true);
            return;
        }
        // Only one permission reply is held. onRequestPermissionsResult answers it.
        this.pendingPermissionResult = result;
        PermissionHelper.requestPermissions(this, new String[]{"android.permission.RECORD_AUDIO"}, REQ_RECORD_AUDIO);
    }

    private final void handleStartRecording(MethodChannel.Result result) {
        if (PermissionHelper.checkSelfPermission(this, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
            result.error("PERMISSION_DENIED", "Permiso de micrófono no otorgado", null);
            return;
        }
        // Any earlier recording and its file are discarded first, so only one recorder and one
        // path are ever tracked.
        releaseRecorder(true);
        File outputFile = new File(getCacheDir(), "voice_" + System.currentTimeMillis() + ".m4a");
        MediaRecorder recorder = null;
        try {
            // From API 31 the recorder is built through the factory with this context. Older
            // versions use the no-argument constructor.
            recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? MediaRecorderFactory.create(this) : new MediaRecorder();
            // The setter order follows the MediaRecorder state machine: source, then format, then
            // encoder settings, then output file, then prepare before start. The audio is
            // AAC in MPEG-4, mono at 44.1 kHz and 64 kbps, which is about 8 KB per second of
            // audio.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(44100);
            recorder.setAudioEncodingBitRate(64000);
            recorder.setOutputFile(outputFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            // The fields are assigned only after start() succeeds, so handleStopRecording never
            // sees a recorder that was not started.
            this.mediaRecorder = recorder;
            this.currentAudioPath = outputFile.getAbsolutePath();
            this.recordStartMs = System.currentTimeMillis();
            result.success(outputFile.getAbsolutePath());
        } catch (Exception e) {
            // The recorder that failed to prepare or start is handed over so that it is released
            // and its file deleted.
            this.mediaRecorder = recorder;
            this.currentAudioPath = outputFile.getAbsolutePath();
            releaseRecorder(true);
            String message = e.getMessage();
            if (message == null) {
                message = "No se pudo iniciar la grabación";
            }
            result.error("RECORD_START_ERROR", message, null);
        }
    }

    private final void handleStopRecording(MethodChannel.Result result) {
        String audioPath = this.currentAudioPath;
        MediaRecorder mediaRecorder = this.mediaRecorder;
        if (mediaRecorder == null || audioPath == null) {
            result.error("NOT_RECORDING", "No hay grabación activa", null);
            return;
        }
        // Whole seconds are rounded down, with a floor of 1. For example, 400 ms reports 1 and
        // 2999 ms reports 2.
        int durationSeconds = (int) ((System.currentTimeMillis() - this.recordStartMs) / 1000);
        if (durationSeconds < 1) {
            durationSeconds = 1;
        }
        try {
            // stop() throws when the recorder got no valid data, which mostly happens right after
            // start; that is why the error text asks for at least one second of audio.
            // releaseRecorder then deletes the partial file.
            mediaRecorder.stop();
        } catch (Exception e) {
            releaseRecorder(true);
            result.error("RECORD_STOP_ERROR", "Grabación demasiado corta. Mantén el audio al menos 1 segundo.", null);
            return;
        } finally {
            try {
                mediaRecorder.reset();
            } catch (Exception unused) {
            }
            try {
                mediaRecorder.release();
            } catch (Exception unused) {
            }
            this.mediaRecorder = null;
        }
        File file = new File(audioPath);
        this.currentAudioPath = null;
        // Files under 256 bytes count as no audio. They are deleted, and the call fails with
        // EMPTY_AUDIO instead of returning a path.
        if (file.exists() && file.length() >= 256) {
            result.success(MapsKt.mapOf(new Pair[]{
                    new Pair("path", audioPath),
                    new Pair("durationSec", Integer.valueOf(durationSeconds))
            }));
            return;
        }
        try {
            file.delete();
        } catch (Exception unused) {
        }
        result.error("EMPTY_AUDIO", "No se detectó audio grabado.", null);
    }

    /**
     * Each step is guarded on its own, so a stop() that throws still lets reset() and release().
     * This can be called with no active recorder; it then only clears the path, deleting that file
     * first when deleteFile is true.
     */
    private final void releaseRecorder(boolean deleteFile) {
        try {
            MediaRecorder mediaRecorder = this.mediaRecorder;
            if (mediaRecorder != null) {
                mediaRecorder.stop();
            }
        } catch (Exception unused) {
        }
        try {
            MediaRecorder mediaRecorder = this.mediaRecorder;
            if (mediaRecorder != null) {
                mediaRecorder.reset();
            }
        } catch (Exception unused) {
        }
        try {
            MediaRecorder mediaRecorder = this.mediaRecorder;
            if (mediaRecorder != null) {
                mediaRecorder.release();
            }
        } catch (Exception unused) {
        }
        this.mediaRecorder = null;
        if (deleteFile && this.currentAudioPath != null) {
            try {
                new File(Objects.requireNonNull(this.currentAudioPath)).delete();
            } catch (Exception unused) {
            }
        }
        this.currentAudioPath = null;
    }

    /**
     * Write and read reject a null or empty key. Write accepts an empty value but not a null one.
     * Delete with an empty key still replies true. Read passes the vault's result through as is.
     * Any exception, including one from building the vault, becomes SECURE_VAULT_ERROR.
     */
    private static final void secureStorageCallHandler(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        try {
            String method = call.method;
            if (method != null) {
                switch (method) {
                    case "write":
                        String key = (String) call.argument("key");
                        String value = (String) call.argument("value");
                        if (key != null && key.length() != 0 && value != null) {
                            activity.getSecureVault().write(key, value);
                            result.success(true);
                            break;
                        } else {
                            result.error("INVALID_ARGS", "Clave o valor inválido", null);
                            break;
                        }
                    case "read":
                        String readKey = (String) call.argument("key");
                        if (readKey != null && readKey.length() != 0) {
                            result.success(activity.getSecureVault().read(readKey));
                            break;
                        } else {
                            result.error("INVALID_KEY", "Clave vacía", null);
                            break;
                        }
                    case "delete":
                        String deleteKey = (String) call.argument("key");
                        if (deleteKey != null && deleteKey.length() != 0) {
                            activity.getSecureVault().delete(deleteKey);
                        }
                        result.success(true);
                        break;
                    case "deleteAll":
                        activity.getSecureVault().deleteAll();
                        result.success(true);
                        break;
                    default:
                        result.notImplemented();
                        break;
                }
            } else {
                result.notImplemented();
            }
        } catch (Exception e) {
            String message = e.getMessage();
            result.error("SECURE_VAULT_ERROR", message != null ? message : "Error en bóveda cifrada", null);
        }
    }

    private static final SecureVault secureVaultFor(MainActivity context) {
        // The application context is used so the vault does not hold a reference to this activity.
        return new SecureVault(Objects.requireNonNull(context.getApplicationContext()));
    }

    private static final void externalBrowserCallHandler(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        if (!Intrinsics.areEqual(call.method, "openUrl")) {
            result.notImplemented();
        } else {
            String url = (String) call.argument("url");
            // The URL is trimmed first. A missing URL becomes an empty string and so fails the
            // scheme check.
            String safeUrl = url != null ? StringsKt.trim(url).toString() : null;
            if (safeUrl == null) {
                safeUrl = "";
            }
            // Only http and https URLs are opened. Any other input replies false instead of
            // raising an error.
            if (!StringsKt.startsWith(safeUrl, "https://", false) && !StringsKt.startsWith(safeUrl, "http://", false)) {
                result.success(false);
            } else {
                try {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(safeUrl));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    result.success(true);
                } catch (Exception unused) {
                    result.success(false);
                }
            }
        }
    }

    /**
     * Every exception thrown while handling a radar call is reported as WALLET_RADAR_ERROR. Calls
     * that reply through callbacks may answer after this method returns.
     */
    private static final void walletRadarCallHandler(final MainActivity activity, MethodCall call, final MethodChannel.Result result) {
        final RadarConfig radarConfig = RadarConfig.INSTANCE;
        final Context context = activity.getApplicationContext();
        try {
            String method = call.method;
            if (method == null) {
                result.notImplemented();
            } else {
                switch (method) {
                    case "saveConfig":
                        String deviceToken = (String) call.argument("deviceToken");
                        if (deviceToken == null) {
                            deviceToken = "";
                        }
                        String apiBaseUrl = (String) call.argument("apiBaseUrl");
                        if (apiBaseUrl == null) {
                            apiBaseUrl = "";
                        }
                        String eventsPath = (String) call.argument("eventsPath");
                        if (eventsPath == null) {
                            // This default path is used when Dart sends no eventsPath.
                            eventsPath = "/sales/wallet-radar/events";
                        }
                        String deviceName = (String) call.argument("deviceName");
                        if (deviceName == null) {
                            deviceName = "";
                        }
                        String companyName = (String) call.argument("companyName");
                        if (companyName == null) {
                            companyName = "";
                        }
                        List allowedPackages = (List) call.argument("allowedPackages");
                        if (allowedPackages == null) {
                            allowedPackages = CollectionsKt.emptyList();
                        }
                        Boolean enabledArgument = (Boolean) call.argument("enabled");
                        // In saveConfig, "enabled" defaults to true when missing, while setEnabled
                        // and setVoiceEnabled default to false.
                        final boolean enabled = enabledArgument != null ? enabledArgument.booleanValue() : true;
                        // Only the token and base URL are required. When either is blank, nothing
                        // is saved.
                        if (StringsKt.isBlank(deviceToken) || StringsKt.isBlank(apiBaseUrl)) {
                            result.error("INVALID_ARGS", "Token o URL inválidos", null);
                        } else {
                            radarConfig.save(context, deviceToken, apiBaseUrl, deviceName, companyName, allowedPackages, enabled, eventsPath);
                            // The listener starts only when the radar is enabled and notification
                            // access is already granted. Otherwise the saved config waits for
                            // onResume to start it.
                            if (enabled && RadarConfig.hasNotificationAccess(context)) {
                                RadarService.startListener(context);
                            }
                            result.success(true);
                        }
                        break;
                    case "openNotificationSettings":
                        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        result.success(true);
                        break;
                    case "requestIgnoreBatteryOptimizations":
                        try {
                            Intent intent2 = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                            // The "package:" URI targets this app's own exemption dialog. If that
                            // cannot be started, the general battery settings screen is tried, and
                            // if that fails too the reply is false.
                            intent2.setData(Uri.parse("package:" + activity.getPackageName()));
                            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent2);
                            result.success(true);
                        } catch (Exception unused) {
                            // Fall back to the general battery optimization settings screen
                            try {
                                Intent intent3 = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                                intent3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(intent3);
                                result.success(true);
                            } catch (Exception e) {
                                try {
                                    result.success(false);
                                } catch (Exception e2) {
                                    String message = e2.getMessage();
                                    if (message == null) {
                                        message = "Error en Radar de Cobros";
                                    }
                                    result.error("WALLET_RADAR_ERROR", message, null);
                                }
                            }
                        }
                        break;
                    case "clearConfig":
                        // This clears the whole store file, including voice_enabled,
                        // voice_local_override, names and recent_log, not only the pairing data.
                        // The file name must match the one read in getStatus.
                        context.getApplicationContext().getSharedPreferences("solnerel_wallet_radar_store_v1", Context.MODE_PRIVATE).edit().clear().apply();
                        result.success(true);
                        break;
                    case "getStatus":
                        Object systemService = activity.getSystemService(Context.POWER_SERVICE);
                        PowerManager pm = systemService instanceof PowerManager ? (PowerManager) systemService : null;
                        // This is false when the power service is unavailable.
                        final boolean battOk = pm != null && pm.isIgnoringBatteryOptimizations(activity.getPackageName());
                        String storedToken = radarConfig.deviceToken(context);
                        boolean isPaired = !(storedToken == null || StringsKt.isBlank(storedToken));
                        boolean notificationAccess = RadarConfig.hasNotificationAccess(context);
                        boolean serviceConnected = WalletNotificationListenerService.isConnected;
                        boolean radarEnabled = RadarConfig.isEnabled(context);
                        boolean voiceEnabled = context.getApplicationContext()
                                .getSharedPreferences("solnerel_wallet_radar_store_v1", Context.MODE_PRIVATE)
                                .getBoolean("voice_enabled", true);
                        String storedDeviceName = context.getApplicationContext()
                                .getSharedPreferences("solnerel_wallet_radar_store_v1", Context.MODE_PRIVATE)
                                .getString("device_name", "");
                        String storedCompanyName = context.getApplicationContext()
                                .getSharedPreferences("solnerel_wallet_radar_store_v1", Context.MODE_PRIVATE)
                                .getString("company_name", "");
                        String radarApiBaseUrl = RadarConfig.apiBaseUrl(context);
                        String radarEventsPath = RadarConfig.eventsPath(context);
                        List radarPackages = CollectionsKt.toList(RadarConfig.allowedPackages(context));
                        String recentLog = context.getApplicationContext()
                                .getSharedPreferences("solnerel_wallet_radar_store_v1", Context.MODE_PRIVATE)
                                .getString("recent_log", "[]");
                        result.success(MapsKt.mapOf(new Pair[]{
                                new Pair("supported", Boolean.TRUE),
                                new Pair("edition", "radar"),
                                new Pair("notificationAccessGranted", Boolean.valueOf(notificationAccess)),
                                new Pair("serviceConnected", Boolean.valueOf(serviceConnected)),
                                new Pair("ignoringBatteryOptimizations", Boolean.valueOf(battOk)),
                                new Pair("isPaired", Boolean.valueOf(isPaired)),
                                new Pair("enabled", Boolean.valueOf(radarEnabled)),
                                new Pair("voiceEnabled", Boolean.valueOf(voiceEnabled)),
                                new Pair("deviceName", storedDeviceName == null ? "" : storedDeviceName),
                                new Pair("companyName", storedCompanyName != null ? storedCompanyName : ""),
                                new Pair("apiBaseUrl", radarApiBaseUrl),
                                new Pair("eventsPath", radarEventsPath),
                                new Pair("allowedPackages", radarPackages),
                                new Pair("deviceModel", StringsKt.trim(Build.MANUFACTURER + " " + Build.MODEL).toString()),
                                new Pair("androidVersion", "Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")"),
                                new Pair("recentLogsJson", recentLog != null ? recentLog : "[]"),
                                new Pair("pendingQueueCount", radarConfig.pendingQueueCount(context))
                        }));
                        break;
                    case "testVoice":
                        VoiceAnnouncer.INSTANCE.announce(context, "Radar de cobros Pulsar Lead activo. Yape recibido de un sol, código 5, 9, 3.");
                        result.success(true);
                        break;
                    case "rebindService":
                        result.success(RadarService.rebind(context));
                        break;
                    case "setVoiceEnabled":
                        Boolean voiceArgument = (Boolean) call.argument("enabled");
                        boolean voice = voiceArgument != null ? voiceArgument.booleanValue() : false;
                        // voice_local_override is set to true on every call, whatever the chosen
                        // value.
                        context.getApplicationContext().getSharedPreferences("solnerel_wallet_radar_store_v1", Context.MODE_PRIVATE).edit().putBoolean("voice_enabled", voice).putBoolean("voice_local_override", true).apply();
                        result.success(true);
                        break;
                    case "syncConfig":
                        // The callback gets a main-looper handler because Flutter results must be
                        // answered on the platform thread. The reply is sent later by the
                        // callback, not in this case.
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        SyncResultCallback syncCallback = new SyncResultCallback(mainHandler, result, context, 1);
                        JSONObject syncPayload = new JSONObject();
                        syncPayload.put("heartbeat", true);
                        RadarService.sync(context, syncPayload, "Sincronización automática de canales", "heartbeat", false, true, syncCallback);
                        break;
                    case "sendHeartbeat":
                        JSONObject heartbeatPayload = new JSONObject();
                        heartbeatPayload.put("heartbeat", true);
                        Handler heartbeatMainHandler = new Handler(Looper.getMainLooper());
                        RadarService.sendEvent(context, heartbeatPayload, "Prueba de conexión en vivo", "heartbeat", false, new ChannelResultCallback(0, heartbeatMainHandler, result));
                        break;
                    case "setEnabled":
                        Boolean valueArgument = (Boolean) call.argument("enabled");
                        final boolean value = valueArgument != null ? valueArgument.booleanValue() : false;
                        context.getApplicationContext().getSharedPreferences("solnerel_wallet_radar_store_v1", Context.MODE_PRIVATE).edit().putBoolean("enabled", value).apply();
                        if (value && RadarConfig.hasNotificationAccess(context)) {
                            RadarService.startListener(context);
                        }
                        result.success(true);
                        break;
                    case "flushQueue":
                        Handler flushMainHandler = new Handler(Looper.getMainLooper());
                        RadarService.flushQueue(context, new ChannelResultCallback(1, flushMainHandler, result));
                        break;
                    default:
                        result.notImplemented();
                        break;
                }
            }
        } catch (Exception e) {
            String message = e.getMessage();
            if (message == null) {
                message = "Error en Radar de Cobros";
            }
            result.error("WALLET_RADAR_ERROR", message, null);
        }
    }

    @Override
    public void onDestroy() {
        // A recording still running when the activity is destroyed is stopped, and its file is
        // deleted.
        releaseRecorder(true);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_RECORD_AUDIO) {
            // An empty grantResults array, which the system passes when the request is
            // interrupted, is treated as denied.
            boolean granted = grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            MethodChannel.Result result = this.pendingPermissionResult;
            if (result != null) {
                result.success(Boolean.valueOf(granted));
            }
            // The field is cleared so that a later callback for the same request code cannot reply
            // to the same result twice.
            this.pendingPermissionResult = null;
        }
    }

    @Override
    public void onResume() {
        // On every return to the foreground, the listener is restarted only when access is
        // granted, a non-blank token is stored and the radar is enabled.
        super.onResume();
        Context context = getApplicationContext();
        Context appContext = context.getApplicationContext().getApplicationContext();
        // Restart the notification listener if it is configured and allowed but not connected
        if (!WalletNotificationListenerService.isConnected) {
            RadarConfig radarConfig = RadarConfig.INSTANCE;
            if (RadarConfig.hasNotificationAccess(appContext)) {
                String deviceToken = radarConfig.deviceToken(appContext);
                if (deviceToken != null && !StringsKt.isBlank(deviceToken) && RadarConfig.isEnabled(appContext)) {
                    RadarService.startListener(appContext);
                    // The flag lets only one delayed start be queued, however often onResume runs.
                    // The start runs 1200 ms later on the main thread.
                    if (!WalletNotificationListenerService.rebindScheduled) {
                        WalletNotificationListenerService.rebindScheduled = true;
                        new Handler(Looper.getMainLooper()).postDelayed(new ServiceStarter(appContext, 2), 1200L);
                    }
                }
            }
        }
    }
}
