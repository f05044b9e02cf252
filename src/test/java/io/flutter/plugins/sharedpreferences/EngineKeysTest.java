/*
 * Checks that MessagesPigeonEngineKeys and MessagesAsyncPigeonEngineKeys follow the same key rules
 * for engines and plugin bindings. A nonzero id is used as it is. An engine with id 0 gets a
 * synthetic negative key that stays fixed for that engine. A binding with id 0 takes the key of
 * the engine whose Dart executor it holds.
 */
package io.flutter.plugins.sharedpreferences;

import static org.junit.Assert.assertEquals;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;

import java.util.function.ToLongFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineKeysTest {
    /** Synthetic keys count down from -1; the count is kept for the process, so keys are compared. */
    private static void check(ToLongFunction<FlutterEngine> ofEngine, ToLongFunction<FlutterPluginBinding> ofBinding) {
        FlutterEngine named = new FlutterEngine(7L);
        assertEquals(7L, ofEngine.applyAsLong(named));
        assertEquals(7L, ofBinding.applyAsLong(new FlutterPluginBinding(named.getDartExecutor(), 0L)));

        FlutterEngine first = new FlutterEngine(0L);
        FlutterEngine second = new FlutterEngine(0L);
        long key = ofEngine.applyAsLong(first);
        assertEquals(true, key < 0);
        // Keys are issued once per engine: if first got -3, second gets -4, and first keeps -3.
        assertEquals(key - 1, ofEngine.applyAsLong(second));
        assertEquals(key, ofEngine.applyAsLong(first));

        FlutterPluginBinding binding = new FlutterPluginBinding(first.getDartExecutor(), 0L);
        assertEquals(key, ofBinding.applyAsLong(binding));
        // The binding's own id 12 wins over the key of second's engine.
        assertEquals(12L, ofBinding.applyAsLong(new FlutterPluginBinding(second.getDartExecutor(), 12L)));
        assertEquals(key, ofBinding.applyAsLong(binding));
    }

    @Test
    public void messagesKeys() {
        check(MessagesPigeonEngineKeys.INSTANCE::keyOf, MessagesPigeonEngineKeys.INSTANCE::keyOf);
    }

    @Test
    public void messagesAsyncKeys() {
        check(MessagesAsyncPigeonEngineKeys.INSTANCE::keyOf, MessagesAsyncPigeonEngineKeys.INSTANCE::keyOf);
    }
}
