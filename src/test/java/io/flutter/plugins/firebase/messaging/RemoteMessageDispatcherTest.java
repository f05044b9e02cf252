/*
 * Tests FlutterFirebaseRemoteMessageDispatcher with an inline executor, a clock the test sets
 * through now, and a tap that records every dispatched id. Messages go to each current listener.
 * With no listener attached they are held, at most 50 and for at most 60,000 ms, and handed to the
 * next listener added. The shared instance posts to the main looper and feeds
 * FlutterFirebaseRemoteMessageLiveData.
 */
package io.flutter.plugins.firebase.messaging;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.firebase.messaging.RemoteMessage;

@RunWith(RobolectricTestRunner.class)
public class RemoteMessageDispatcherTest {
    private long now = 0L;
    private final List<String> tapped = new ArrayList<>();
    /**
     * Runnable::run makes delivery synchronous, so asserts can follow dispatch directly; the third
     * argument sees every message, whether or not a listener is attached.
     */
    private final FlutterFirebaseRemoteMessageDispatcher dispatcher =
            new FlutterFirebaseRemoteMessageDispatcher(Runnable::run, () -> now, m -> tapped.add(m.getMessageId()));

    /** A listener that records the ids it receives. */
    private static final class Ids extends ArrayList<String> implements FlutterFirebaseRemoteMessageDispatcher.Listener {
        @Override public void onRemoteMessage(RemoteMessage message) { add(message.getMessageId()); }
    }

    private static RemoteMessage message(String id) {
        Bundle bundle = new Bundle();
        // getMessageId reads this key, so each test message carries the given id.
        bundle.putString("google.message_id", id);
        return new RemoteMessage(bundle);
    }

    @Test
    public void messagesReachEveryListenerUntilRemoved() {
        Ids a = new Ids();
        Ids b = new Ids();
        dispatcher.addListener(a);
        dispatcher.addListener(b);
        dispatcher.dispatch(message("m1"));
        dispatcher.removeListener(a);
        dispatcher.dispatch(message("m2"));
        assertEquals(List.of("m1"), a);
        assertEquals(List.of("m1", "m2"), b);
        assertEquals(List.of("m1", "m2"), tapped);
    }

    @Test
    public void heldMessagesAreBoundedAndExpire() {
        for (int i = 0; i < 52; i++) {
            // m0 and m1 are stamped 0 and m2 to m51 are stamped 1000, all held because no listener
            // exists yet.
            now = i < 2 ? 0L : 1000L;
            dispatcher.dispatch(message("m" + i));
        }
        now = 61_000L;
        Ids first = new Ids();
        dispatcher.addListener(first);
        // 52 were held and 50 delivered: m0 and m1 are gone, while m2 is still delivered at an age
        // of exactly 60,000 ms.
        assertEquals(50, first.size());
        assertEquals("m2", first.get(0));
        assertEquals(52, tapped.size());

        now = 100_000L;
        dispatcher.dispatch(message("late"));
        Ids second = new Ids();
        dispatcher.addListener(second);
        assertEquals(List.of("late"), first.subList(50, 51));
        // late went straight to first, so it was never held for second.
        assertEquals(List.of(), second);

        dispatcher.removeListener(first);
        dispatcher.removeListener(second);
        dispatcher.dispatch(message("stale"));
        // stale, held from 100,000, is 60,001 ms old here, one past the limit, so third gets
        // nothing.
        now = 160_001L;
        Ids third = new Ids();
        dispatcher.addListener(third);
        assertEquals(List.of(), third);
    }

    @Test
    public void sharedDispatcherDeliversOnTheMainLooperToLiveData() {
        List<String> observed = new ArrayList<>();
        FlutterFirebaseRemoteMessageLiveData.getInstance().observeForever(m -> observed.add(m.getMessageId()));
        FlutterFirebaseRemoteMessageDispatcher.getInstance().dispatch(message("live"));
        // Nothing arrives until the main looper runs, so delivery is posted there rather than made
        // inline.
        assertEquals(List.of(), observed);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("live"), observed);
    }
}
