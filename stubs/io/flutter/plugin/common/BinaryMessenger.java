// Stand-in for Flutter's messenger: calls pass as MethodCall objects, with no codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** The Dart side's call on a named channel; the answer comes through callback. */
    void send(String channel, MethodCall call, MethodChannel.Result callback);
}
