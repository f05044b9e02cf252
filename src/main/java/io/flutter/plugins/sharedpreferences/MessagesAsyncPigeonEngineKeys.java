package io.flutter.plugins.sharedpreferences;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.lang.reflect.Method;
import java.util.WeakHashMap;

/**
 * Per-engine keys: the engine ID where the embedding provides one, otherwise a negative synthetic
 * key per binary messenger.
 */
final class MessagesAsyncPigeonEngineKeys {
  private MessagesAsyncPigeonEngineKeys() {}

  public static final long NO_KEY = Long.MIN_VALUE;

  public static final MessagesAsyncPigeonEngineKeys INSTANCE = new MessagesAsyncPigeonEngineKeys();

  /**
   * Weak keys: an entry disappears once its binding is collected, and lookups use the binding's
   * equals.
   */
  private static final WeakHashMap<FlutterPlugin.FlutterPluginBinding, Long> bindingKeys =
      new WeakHashMap<>();

  /**
   * Looked up once, when the class is initialized.
   */
  private static final Method getEngineIdMethod =
      lookupEngineIdMethod();

  private static Method lookupEngineIdMethod() {
    try {
      // Resolved reflectively; null where the embedding has no `getEngineId`.
      return FlutterPlugin.FlutterPluginBinding.class.getMethod("getEngineId");
    } catch (Exception ex) {
      return null;
    }
  }

  // The engine key for an engine, read from the engine itself.
  public final synchronized long keyOf(FlutterEngine engine) {
    long engineId = engine.getEngineId();
    // An engine without an ID (0) falls back to a synthetic key for its Dart executor.
    if (engineId == 0L) {
      return keyOfMessenger(engine.getDartExecutor());
    }
    // Recording the ID against the Dart executor makes a later keyOfMessenger call for that
    // executor return this ID instead of a new synthetic key.
    messengerKeys.put(engine.getDartExecutor(), engineId);
    return engineId;
  }

  // Retrieves the engine key for the plugin binding, cached per binding.
  public final synchronized long keyOf(FlutterPlugin.FlutterPluginBinding binding) {
    Long cached = bindingKeys.get(binding);
    if (cached != null) return cached;

    // computeKey is not synchronized itself; it runs under this method's lock.
    long key = INSTANCE.computeKey(binding);
    bindingKeys.put(binding, key);
    return key;
  }

  // Uses the binding's engine ID if available, otherwise a synthetic key for its binary messenger.
  private final long computeKey(FlutterPlugin.FlutterPluginBinding binding) {
    if (getEngineIdMethod != null) {
      try {
        Object value = getEngineIdMethod.invoke(binding);
        // A non-Long result or a thrown exception falls back to the messenger key.
        if (value instanceof Long) {
          long id = (Long) value;
          // 0 means no engine ID: fall through to the messenger key.
          if (id != 0L) return id;
        }
      } catch (Exception ignored) {
        // Fall through to the messenger-based fallback.
      }
    }
    return keyOfMessenger(binding.getBinaryMessenger());
  }

  // Returns the cached key for a messenger, or assigns it the next synthetic key.
  private final synchronized long keyOfMessenger(Object messenger) {
    Long cached = messengerKeys.get(messenger);
    if (cached != null) return cached;

    // Synthetic keys count down from -1.
    long key = nextSyntheticKey--;
    messengerKeys.put(messenger, key);
    return key;
  }

  private static long nextSyntheticKey = -1L;
  private static final WeakHashMap<Object, Long> messengerKeys = new WeakHashMap<>();
}
