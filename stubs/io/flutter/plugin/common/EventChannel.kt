// Stand-in for Flutter's io.flutter.plugin.common.EventChannel (the engine is not rebuilt).
package io.flutter.plugin.common

/**
 * Handlers are stored in the messenger's map without encoding, unlike Flutter's, which uses a
 * codec.
 */
class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun endOfStream()
    }

    fun setStreamHandler(handler: StreamHandler?) {
        if (handler == null) messenger.streamHandlers.remove(name) else messenger.streamHandlers[name] = handler
    }
}
