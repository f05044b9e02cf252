package unnamed;

import android.app.Activity;
import android.content.Context;

/**
 * Runtime permissions on the framework's own calls, which exist from API 23, the minimum SDK.
 */
public final class PermissionHelper {
    private PermissionHelper() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
