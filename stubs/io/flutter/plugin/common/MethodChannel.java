// Stand-in for io.flutter.plugin.common.MethodChannel (Flutter embedding, not to be had here): a named
// channel of method calls between the platform side and Dart, over a BinaryMessenger. No codec: the call
// and its result pass in-process.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Calls that arrive on this channel from the other side go to handler; null stops receiving them. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        // The handler is registered bare. Flutter wraps it so that a handler's exception becomes
        // an error reply, while here the exception propagates to the sender.
        messenger.setMessageHandler(name, handler);
    }

    /** Calls method on the other side; its answer is dropped. */
    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    /** Calls method on the other side; its answer goes to callback. */
    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, new MethodCall(method, arguments), callback);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
