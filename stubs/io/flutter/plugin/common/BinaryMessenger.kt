// Stand-in for the Flutter engine's messenger, io.flutter.plugin.common.BinaryMessenger, and for
// the Dart side behind it (the engine itself is not rebuilt). Native code registers its channels
// here by name; an example or a test acts as Dart: it calls methods, listens to event channels and
// sees what native code invokes on Dart. Values pass as they are, not encoded as bytes.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    /** Every method that native code invoked on Dart, oldest first. */
    val invokedOnDart = mutableListOf<DartCall>()

    /** Channels that have a method handler now. */
    val methodChannels: Set<String> get() = methodHandlers.keys

    /** Dart's `invokeMethod`: the reply fills in when native code answers, now or later. */
    fun callFromDart(channel: String, method: String, arguments: Any? = null): DartReply {
        val reply = DartReply()
        val handler = methodHandlers[channel] ?: return reply.also { it.notImplemented() }
        try {
            handler.onMethodCall(MethodCall(method, arguments), reply)
        } catch (e: RuntimeException) {
            // As the engine does: a handler's exception reaches Dart as an error.
            reply.error("error", e.message, null)
        }
        return reply
    }

    /** Dart's `receiveBroadcastStream().listen`: the list receives each event as it comes. */
    fun listenFromDart(channel: String, arguments: Any? = null): List<Any?> {
        val events = mutableListOf<Any?>()
        streamHandlers.getValue(channel).onListen(arguments, object : EventChannel.EventSink {
            override fun success(event: Any?) { events += event }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                events += DartError(errorCode, errorMessage)
            }
            override fun endOfStream() {}
        })
        return events
    }

    fun cancelFromDart(channel: String, arguments: Any? = null) {
        streamHandlers.getValue(channel).onCancel(arguments)
    }
}

data class DartCall(val channel: String, val method: String, val arguments: Any?)

data class DartError(val code: String, val message: String?)

/** What Dart gets back from a method call. */
class DartReply : MethodChannel.Result {
    var answered = false; private set
    var value: Any? = null; private set
    var error: DartError? = null; private set
    var notImplemented = false; private set

    override fun success(result: Any?) { answer(); value = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        answer(); error = DartError(errorCode, errorMessage)
    }
    override fun notImplemented() { answer(); notImplemented = true }

    private fun answer() {
        check(!answered) { "Reply already submitted" }
        answered = true
    }

    override fun toString() = when {
        !answered -> "no reply yet"
        notImplemented -> "not implemented"
        error != null -> "error $error"
        else -> "$value"
    }
}
