// Stand-in for Flutter's io.flutter.plugin.common.MethodChannel (the engine is not rebuilt).
package io.flutter.plugin.common

/**
 * Unlike Flutter, invokeMethod only records the call in invokedOnDart and sends nothing to Dart.
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.methodHandlers.remove(name) else messenger.methodHandlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.invokedOnDart += DartCall(name, method, arguments)
    }
}
