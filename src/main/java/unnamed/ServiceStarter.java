package unnamed;

import android.content.Context;

import com.solnerel.pulsar_lead_mobile.WalletNotificationListenerService;

/**
 * The delayed start that MainActivity.onResume posts (kind 2, the only one used): it lets a later
 * onResume schedule again, and forces a fresh bind of the notification listener.
 */
public final class ServiceStarter implements Runnable {
    private final Context context;

    public ServiceStarter(Context context, int kind) {
        this.context = context;
    }

    @Override
    public void run() {
        WalletNotificationListenerService.rebindScheduled = false;
        RadarService.rebind(context);
    }
}
