// Stand-in for Flutter's io.flutter.plugin.common.MethodCall (the engine is not rebuilt).
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /** An entry of map arguments; null without arguments, a ClassCastException for other ones. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = when (arguments) {
        null -> null
        is Map<*, *> -> arguments[key] as T?
        else -> throw ClassCastException()
    }
}
