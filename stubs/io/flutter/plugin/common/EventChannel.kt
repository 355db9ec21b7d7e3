// Stand-in for Flutter's event channel, over the stand-in BinaryMessenger.
package io.flutter.plugin.common

/**
 * Keeps stream handlers by name; unlike Flutter's, its sink lacks error and endOfStream.
 */
class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(args: Any?, events: EventSink)
        fun onCancel(args: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        if (handler == null) messenger.streamHandlers.remove(name) else messenger.streamHandlers[name] = handler
    }
}
