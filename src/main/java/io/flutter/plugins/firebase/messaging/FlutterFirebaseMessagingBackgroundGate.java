/*
 * Decides whether the messaging background handler may start and clears its stored callback
 * handles. It reads an optional manifest meta-data flag once per process, caches it under a lock,
 * and combines it with the stored plugin callback handle in BackgroundHandlerStartDecision. Every
 * entry point first turns the given Context into its application context.
 */
package io.flutter.plugins.firebase.messaging;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

final class FlutterFirebaseMessagingBackgroundGate {
  private static final String TAG = "FLTFireBGExecutor";

  /** Manifest {@code <meta-data>} key. */
  static final String METADATA_KEY = "firebase_messaging_background_handler_enabled";

  /**
   * Guards manifestRead and manifestEnabled together, so a caller never sees one updated without
   * the other.
   */
  private static final Object manifestLock = new Object();

  // single-thread pool keeps clearHandles() serialized off the main thread.
  private static final Executor clearExecutor = Executors.newSingleThreadExecutor();

  private static boolean manifestRead = false;
  private static Boolean manifestEnabled = null;

  private FlutterFirebaseMessagingBackgroundGate() {}

  /**
   * A null Context stays null. Otherwise the application context is preferred, and the given
   * Context is used when getApplicationContext returns null.
   */
  private static Context applicationContext(Context context) {
    if (context == null) return null;
    Context app = context.getApplicationContext();
    return app != null ? app : context;
  }

  /** Test-only: blocks until every prior clearExecutor.execute completes. Up to 5 s. */
  public static void awaitClearForTests() throws InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    // The single thread runs tasks in order, so this countdown runs only after every earlier clear
    // has finished. If await returns false after 5 seconds, the method throws.
    clearExecutor.execute(done::countDown);
    if (!done.await(5, TimeUnit.SECONDS)) {
      throw new IllegalStateException("callback handle clear did not finish");
    }
  }

  /** Synchronously clears the stored callback handles. */
  public static void clearHandles(Context context) {
    FlutterFirebaseMessagingBackgroundExecutor.clearCallbackHandles(applicationContext(context));
  }

  public static void clearHandlesAsync(Context context) {
    // The application context is resolved on the caller's thread, so the queued task captures only
    // that context.
    final Context app = applicationContext(context);
    clearExecutor.execute(() -> clearHandles(app));
  }

  public static BackgroundHandlerStartDecision.Action decide(Context context) {
    Context app = applicationContext(context);
    return BackgroundHandlerStartDecision.decide(
        FlutterFirebaseMessagingBackgroundExecutor.readPluginCallbackHandle(app),
        manifestEnabled(app));
  }

  /**
   * Returns true only when the manifest value resolves to false. An absent or unreadable key gives
   * null, which does not count as disabled.
   */
  public static boolean handlerDisabled(Context context) {
    return Boolean.FALSE.equals(manifestEnabled(applicationContext(context)));
  }

  private static Boolean loadManifestEnabled(Context context) {
    try {
      PackageManager pm = context.getPackageManager();
      ApplicationInfo appInfo =
          pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      // A missing bundle or key returns null ("not set"), which is kept apart from an explicit
      // false.
      if (appInfo.metaData == null || !appInfo.metaData.containsKey(METADATA_KEY)) return null;
      return BackgroundHandlerStartDecision.manifestValue(appInfo.metaData.get(METADATA_KEY));
    } catch (PackageManager.NameNotFoundException e) {
      Log.w(TAG, "Could not read " + METADATA_KEY + " from the manifest.", e);
      return null;
    }
  }

  private static Boolean manifestEnabled(Context context) {
    synchronized (manifestLock) {
      if (manifestRead) return manifestEnabled;
    }
    if (context == null) return null; // don't cache: a later call with a Context can still resolve
    Boolean value = loadManifestEnabled(context); // PackageManager IPC outside the lock
    synchronized (manifestLock) {
      if (!manifestRead) { // a concurrent caller may already have resolved an answer
        manifestEnabled = value;
        manifestRead = true; // a genuine "absent" (value == null) is cached too
      }
      return manifestEnabled;
    }
  }

  /**
   * After this reset, the next manifestEnabled call with a Context reads the manifest again.
   */
  public static void resetForTests() {
    synchronized (manifestLock) {
      manifestEnabled = null;
      manifestRead = false;
    }
  }
}
