// Stand-in for io.flutter.plugin.common.BinaryMessenger (Flutter embedding, not to be had here).
// The real messenger carries encoded bytes between the platform side and Dart; this one carries the
// MethodCall and its Result in-process, with no codec (DartMessenger is the in-process route).
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Hands call to the handler registered for channel on the other side; its answer goes to reply (may be null). */
    void send(String channel, MethodCall call, MethodChannel.Result reply);

    /** Registers the handler of the calls that arrive on channel at this side; null removes it. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
