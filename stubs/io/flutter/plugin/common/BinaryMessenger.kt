// Stand-in for Flutter's messenger between the app and Dart. Handlers are kept by channel name,
// so a later handler on the same name replaces the earlier one, as in Flutter. The Dart side
// (the start example and the tests) sends calls with send, listens with listen, and receives what
// the app sends to Dart through onDartMessage: invokeMethod calls, and "event" for stream events.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    /** Receives (channel, method, arguments) for everything the app sends to Dart. */
    @Volatile var onDartMessage: ((String, String, Any?) -> Unit)? = null

    /** A call from Dart; a channel with no handler answers notImplemented. */
    fun send(channel: String, method: String, arguments: Any?, reply: MethodChannel.Result) {
        val handler = methodHandlers[channel] ?: return reply.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), reply)
    }

    /** Dart starts listening to an event channel; each event arrives as method "event". */
    fun listen(channel: String, arguments: Any? = null) {
        streamHandlers[channel]?.onListen(arguments, object : EventChannel.EventSink {
            override fun success(event: Any?) { toDart(channel, "event", event) }
        })
    }

    /** Dart cancels its subscription to an event channel. */
    fun cancel(channel: String, arguments: Any? = null) {
        streamHandlers[channel]?.onCancel(arguments)
    }

    internal fun toDart(channel: String, method: String, arguments: Any?) {
        onDartMessage?.invoke(channel, method, arguments)
    }
}
