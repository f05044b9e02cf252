package io.flutter.plugins.firebase.messaging;

import java.util.ArrayList;
import java.util.List;

import com.google.firebase.messaging.RemoteMessage;

/**
 * Hands each foreground message to the observers registered on the one instance. Used on the main
 * thread.
 */
public class FlutterFirebaseRemoteMessageLiveData {
  public interface Observer {
    void onChanged(RemoteMessage message);
  }

  private static final FlutterFirebaseRemoteMessageLiveData instance =
      new FlutterFirebaseRemoteMessageLiveData();

  private final List<Observer> observers = new ArrayList<>();

  public static FlutterFirebaseRemoteMessageLiveData getInstance() {
    return instance;
  }

  public void observeForever(Observer observer) {
    observers.add(observer);
  }

  public void notifyObservers(RemoteMessage message) {
    for (Observer observer : new ArrayList<>(observers)) {
      observer.onChanged(message);
    }
  }
}
