/*
 * Tests how FlutterFirebaseMessagingBackgroundGate decides whether to start the background
 * handler, from a callback handle stored in SharedPreferences and a flag in the manifest metadata.
 * The gate caches the manifest value, so each test and each metadata change resets it first.
 * BackgroundHandlerStartDecision is also called directly, and clearing the handles is checked on
 * both the synchronous and the asynchronous path.
 */
package io.flutter.plugins.firebase.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import io.flutter.plugins.firebase.messaging.BackgroundHandlerStartDecision.Action;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundGateTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The preferences file the gate reads callback_handle from and clears; mode 0 is MODE_PRIVATE.
     */
    private final SharedPreferences handles = context.getSharedPreferences("io.flutter.firebase.messaging.callback", 0);

    @Before
    public void reset() {
        FlutterFirebaseMessagingBackgroundGate.resetForTests();
    }

    /**
     * Puts a Boolean or a String under METADATA_KEY (any other type leaves the bundle empty), then
     * resets the gate so that it reads the new metadata.
     */
    private void manifest(Object value) {
        Bundle metaData = new Bundle();
        if (value instanceof Boolean) metaData.putBoolean(FlutterFirebaseMessagingBackgroundGate.METADATA_KEY, (Boolean) value);
        if (value instanceof String) metaData.putString(FlutterFirebaseMessagingBackgroundGate.METADATA_KEY, (String) value);
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
        FlutterFirebaseMessagingBackgroundGate.resetForTests();
    }

    @Test
    public void decideFollowsTheHandleAndTheManifest() {
        assertEquals(Action.NO_HANDLE, FlutterFirebaseMessagingBackgroundGate.decide(context));
        assertFalse(FlutterFirebaseMessagingBackgroundGate.handlerDisabled(context));
        handles.edit().putLong("callback_handle", 42L).commit();
        assertEquals(Action.START, FlutterFirebaseMessagingBackgroundGate.decide(context));
        manifest(true);
        assertEquals(Action.START, FlutterFirebaseMessagingBackgroundGate.decide(context));
        // The string "false" disables too, and DISABLED wins even though handle 42 is stored.
        manifest("false");
        assertEquals(Action.DISABLED, FlutterFirebaseMessagingBackgroundGate.decide(context));
        assertTrue(FlutterFirebaseMessagingBackgroundGate.handlerDisabled(context));
        // False as the flag gives DISABLED even for a zero handle, so the flag is checked first.
        assertEquals(Action.DISABLED, BackgroundHandlerStartDecision.decide(0L, false));
        // Unrecognised values, here the string "yes" or the Integer 1, parse to null.
        assertNull(BackgroundHandlerStartDecision.manifestValue("yes"));
        assertNull(BackgroundHandlerStartDecision.manifestValue(1));
    }

    @Test
    public void manifestIsReadOnceUntilReset() {
        manifest(false);
        assertTrue(FlutterFirebaseMessagingBackgroundGate.handlerDisabled(context));
        // Removing the metadata changes nothing until reset, because the first read is cached.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = null;
        assertTrue(FlutterFirebaseMessagingBackgroundGate.handlerDisabled(context));
        FlutterFirebaseMessagingBackgroundGate.resetForTests();
        assertFalse(FlutterFirebaseMessagingBackgroundGate.handlerDisabled(context));
    }

    @Test
    public void handlesAreCleared() throws Exception {
        handles.edit().putLong("callback_handle", 42L).putLong("user_callback_handle", 7L).commit();
        // A null context is ignored without throwing, and the handles stay, so decide still says
        // START.
        FlutterFirebaseMessagingBackgroundGate.clearHandles(null);
        assertEquals(Action.START, FlutterFirebaseMessagingBackgroundGate.decide(context));
        FlutterFirebaseMessagingBackgroundGate.clearHandles(context);
        assertTrue(handles.getAll().isEmpty());

        handles.edit().putLong("callback_handle", 42L).putLong("user_callback_handle", 7L).commit();
        FlutterFirebaseMessagingBackgroundGate.clearHandlesAsync(context);
        // The async clear may finish after the call returns, so the test waits before checking.
        FlutterFirebaseMessagingBackgroundGate.awaitClearForTests();
        assertTrue(handles.getAll().isEmpty());
    }
}
