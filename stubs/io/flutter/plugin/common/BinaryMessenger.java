// Stand-in for the Flutter engine's BinaryMessenger, with no codec and no Dart VM: it routes each
// channel's calls to the handler its MethodChannel set, and invokeMethod lets a caller play Dart.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Flutter's BinaryMessenger is an interface that sends byte buffers. This class hands decoded
 * calls to their handlers at once, on the caller's thread.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    /** Calls method on channel as Dart would; the reply is filled when the handler answers. */
    public Reply invokeMethod(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) reply.notImplemented();
        else handler.onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    /** What Dart receives: a success value, an error, or not implemented (also when no handler is set). */
    public static final class Reply implements MethodChannel.Result {
        public boolean done;
        public boolean notImplemented;
        public Object value;
        public String errorCode;
        public String errorMessage;

        @Override public void success(Object result) { done = true; value = result; }

        @Override public void error(String code, String message, Object details) {
            done = true;
            errorCode = code;
            errorMessage = message;
        }

        @Override public void notImplemented() { done = true; notImplemented = true; }

        @Override public String toString() {
            if (!done) return "no reply yet";
            if (notImplemented) return "not implemented";
            return errorCode != null ? "error " + errorCode + ": " + errorMessage : "success " + value;
        }
    }
}
