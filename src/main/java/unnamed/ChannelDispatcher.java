package unnamed;

import com.solnerel.pulsar_lead_mobile.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Hands the calls of one channel to MainActivity's entry point for it: 0 audio recording, 1 secure
 * storage, 2 external browser, 3 wallet radar.
 */
public final class ChannelDispatcher implements MethodChannel.MethodCallHandler {
    private final MainActivity activity;
    private final int channel;

    public ChannelDispatcher(MainActivity activity, int channel) {
        this.activity = activity;
        this.channel = channel;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (channel) {
            case 0:
                MainActivity.onAudioRecorderCall(activity, call, result);
                break;
            case 1:
                MainActivity.onSecureStorageCall(activity, call, result);
                break;
            case 2:
                MainActivity.onExternalBrowserCall(activity, call, result);
                break;
            default:
                MainActivity.onWalletRadarCall(activity, call, result);
                break;
        }
    }
}
