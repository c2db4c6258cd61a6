/*
 * Stand-in for Flutter's messenger. Nothing is encoded: each channel's handler is kept under the
 * channel name, and send / listen reach it the way a message from the Dart side would.
 */
package io.flutter.plugin.common

import java.util.concurrent.ConcurrentHashMap

class BinaryMessenger {
    internal val methodHandlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = ConcurrentHashMap<String, EventChannel.StreamHandler>()

    /** A method call as the Dart side sends it; a channel with no handler answers notImplemented. */
    fun send(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = methodHandlers[channel] ?: return result.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), result)
    }

    /** Starts listening on an event channel; false when nothing is registered under that name. */
    fun listen(channel: String, arguments: Any?, sink: EventChannel.EventSink): Boolean {
        val handler = streamHandlers[channel] ?: return false
        handler.onListen(arguments, sink)
        return true
    }
}
