// Stand-in for the Flutter engine (a host program no registry serves): only what this app uses.
// Calls are not encoded: a caller in Dart's place hands (method, arguments) straight to the channel's handler.
package io.flutter.plugin.common;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new TreeMap<>();

    synchronized void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Sends a method call to the channel named; with no handler there, answers notImplemented. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        // Runs the handler at once on the caller's thread, whereas Flutter delivers channel calls
        // from Dart on the main thread.
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    /** The names of the channels that have a handler. */
    public synchronized List<String> getChannels() {
        return List.copyOf(handlers.keySet());
    }
}
