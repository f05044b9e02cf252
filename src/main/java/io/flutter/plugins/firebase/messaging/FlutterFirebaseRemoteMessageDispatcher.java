package io.flutter.plugins.firebase.messaging;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import com.google.firebase.messaging.RemoteMessage;

/**
 * Process-wide delivery of foreground messages to onMessage listeners on the main thread. Messages
 * that arrive while no listener is attached are held for a limited time.
 */
class FlutterFirebaseRemoteMessageDispatcher {
  public interface Listener {
    void onRemoteMessage(RemoteMessage message);
  }

  /** Abstracts the time source. */
  public interface Clock {
    long elapsedRealtime();
  }

  /** How long a held foreground message is kept waiting for an engine listener. */
  static final long PENDING_MESSAGE_LIFETIME_MS = 60_000L;

  /** Bounded; the oldest held message is dropped first if exceeded. */
  static final int MAX_PENDING_MESSAGES = 50;

  /** A held message and when it arrived. */
  public static final class PendingMessage {
    final RemoteMessage message;
    /**
     * In the dispatcher clock's milliseconds; addListener compares its age against
     * PENDING_MESSAGE_LIFETIME_MS.
     */
    final long receivedAt;

    public PendingMessage(RemoteMessage message, long receivedAt) {
      this.message = message;
      this.receivedAt = receivedAt;
    }
  }

  private static final String TAG = "FLTFireMsgDispatcher";
  private static FlutterFirebaseRemoteMessageDispatcher instance;

  private final List<Listener> listeners = new ArrayList<>();
  private final ArrayDeque<PendingMessage> pendingMessages = new ArrayDeque<>();
  private final Executor mainThread;
  private final Clock clock;
  private final Listener everyMessageListener;

  // Dropped messages are reported at most once per drop episode.
  private boolean loggedDroppedMessages = false;

  /** Creates a dispatcher. */
  public FlutterFirebaseRemoteMessageDispatcher(
      Executor mainThreadExecutor, Clock clock, Listener everyMessageListener) {
    this.mainThread = mainThreadExecutor;
    this.clock = clock;
    this.everyMessageListener = everyMessageListener;
  }

  /**
   * Notifies any observers of the {@link FlutterFirebaseRemoteMessageLiveData}.
   *
   * @param remoteMessage The message coming from Firebase Cloud Messaging.
   */
  public static void notifyLiveData(RemoteMessage remoteMessage) {
    FlutterFirebaseRemoteMessageLiveData.getInstance().notifyObservers(remoteMessage);
  }

  /**
   * Delivers one foreground message to the attached listeners, or holds it while none is attached.
   */
  private void deliver(RemoteMessage remoteMessage) {
    // The every-message listener sees each message, whether or not an engine listener is attached.
    Listener tap = everyMessageListener;
    if (tap != null) {
      tap.onRemoteMessage(remoteMessage);
    }

    // Runs on the main-thread executor, posted by dispatch.
    if (listeners.isEmpty()) {
      // No engine is listening, so *hold* the message until a listener is added.
      pendingMessages.add(new PendingMessage(remoteMessage, clock.elapsedRealtime()));
      // With 50 held, the 51st arrival evicts the oldest, so at most 50 wait at once. poll cannot
      // return null here because the deque holds at least 51.
      if (pendingMessages.size() > MAX_PENDING_MESSAGES) {
        PendingMessage dropped = pendingMessages.poll(); // hold bounded
        logDroppedMessage(dropped.message, "too many waiting for onMessage");
      }
    } else {
      // Iterates a copy so a listener may add or remove listeners during delivery.
      for (Listener l : new ArrayList<>(listeners)) {
        l.onRemoteMessage(remoteMessage);
      }
    }
  }

  public static synchronized FlutterFirebaseRemoteMessageDispatcher getInstance() {
    if (instance == null) {
      // Built lazily, once. SystemClock.elapsedRealtime keeps counting through deep sleep and
      // ignores wall-clock changes, so message ages stay consistent.
      Handler mainHandler = new Handler(Looper.getMainLooper());
      instance =
          new FlutterFirebaseRemoteMessageDispatcher(
              mainHandler::post,
              SystemClock::elapsedRealtime,
              FlutterFirebaseRemoteMessageDispatcher::notifyLiveData);
    }
    return instance;
  }

  private void logDroppedMessage(RemoteMessage remoteMessage, String reason) {
    // Only the first drop logs until addListener clears the flag. Later drops in the same episode
    // are silent.
    if (!loggedDroppedMessages) {
      loggedDroppedMessages = true;
      Log.w(TAG, "Dropped foreground message " + remoteMessage.getMessageId() + ": " + reason + ".");
    }
  }

  public void addListener(Listener l) {
    listeners.add(l);
    loggedDroppedMessages = false; // an engine is listening again: re-arm the drop episode.

    // Flush the held onMessage messages, dropping any older longer than
    // PENDING_MESSAGE_LIFETIME_MS.
    long now = clock.elapsedRealtime();
    while (!pendingMessages.isEmpty()) {
      PendingMessage pending = pendingMessages.poll();
      // Inclusive: a message exactly 60,000 ms old is still delivered. Only the newly added
      // listener receives held messages, and the queue is empty afterwards.
      if (now - pending.receivedAt <= PENDING_MESSAGE_LIFETIME_MS) {
        l.onRemoteMessage(pending.message);
      } else {
        logDroppedMessage(pending.message, "no engine listened to onMessage in time");
      }
    }
  }

  public void dispatch(RemoteMessage remoteMessage) {
    // deliver always runs on the executor, never on the caller's thread.
    mainThread.execute(() -> deliver(remoteMessage));
  }

  public void removeListener(Listener l) {
    listeners.remove(l);
  }
}
