// Stand-in for the Flutter engine's messenger (io.flutter.embedding.engine.dart.DartMessenger; the engine is
// not to be had here). In-process, no codec: an instance is the platform end, peer() the Dart end; a call
// sent at one end reaches the handler registered for that channel name at the other end, on the caller's
// thread, and the handler's Result answers the sender. With no handler there the sender gets notImplemented
// (Flutter's MissingPluginException).
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartMessenger implements BinaryMessenger {
    private static final MethodChannel.Result NO_REPLY = new MethodChannel.Result() {
        @Override
        public void success(Object result) {
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
        }

        @Override
        public void notImplemented() {
        }
    };

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final DartMessenger peer;

    public DartMessenger() {
        this.peer = new DartMessenger(this);
    }

    private DartMessenger(DartMessenger peer) {
        this.peer = peer;
    }

    /** The other end of this route (for the platform end: the Dart side's messenger). */
    public DartMessenger peer() {
        return peer;
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = peer.handlers.get(channel);
        if (handler == null) {
            if (reply != null) {
                reply.notImplemented();
            }
            return;
        }
        // The handler runs at once on the caller's thread, before send returns. In Flutter a
        // message is handed over asynchronously, and its reply arrives later on the receiving
        // side's thread.
        handler.onMethodCall(call, reply != null ? reply : NO_REPLY);
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }
}
