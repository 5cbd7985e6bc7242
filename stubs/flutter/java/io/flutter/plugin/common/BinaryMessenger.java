// Stand-in for the Flutter engine's BinaryMessenger: called members only, not Flutter's code.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Where the Android side's channel handlers wait for the Dart side. Messages pass as Java
 * objects; the Dart-side stand-in does the codec's conversions.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    /**
     * A method call from Dart. As in Flutter, an exception thrown by the handler comes back as an
     * error reply with code "error"; a channel with no handler answers notImplemented.
     */
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            // Runs the handler at once on the calling thread; in Flutter a call from Dart reaches
            // it later, on the platform thread.
            handler.onMethodCall(call, result);
        } catch (RuntimeException e) {
            result.error("error", e.getMessage(), null);
        }
    }

    /**
     * Dart starts listening on an event channel.
     */
    public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onListen(arguments, sink);
        }
    }
}
