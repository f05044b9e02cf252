package io.flutter.plugins.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The Dart callback handles that the plugin keeps in its own preferences, for starting the
 * background isolate.
 */
final class FlutterFirebaseMessagingBackgroundExecutor {
  static final String SHARED_PREFERENCES_KEY = "io.flutter.firebase.messaging.callback";
  static final String CALLBACK_HANDLE_KEY = "callback_handle";
  static final String USER_CALLBACK_HANDLE_KEY = "user_callback_handle";

  private FlutterFirebaseMessagingBackgroundExecutor() {}

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
  }

  /** The plugin's callback handle, or 0 when none is stored or there is no context. */
  static long readPluginCallbackHandle(Context context) {
    if (context == null) return 0L;
    return preferences(context).getLong(CALLBACK_HANDLE_KEY, 0L);
  }

  static void clearCallbackHandles(Context context) {
    if (context == null) return;
    preferences(context).edit().remove(CALLBACK_HANDLE_KEY).remove(USER_CALLBACK_HANDLE_KEY).apply();
  }
}
