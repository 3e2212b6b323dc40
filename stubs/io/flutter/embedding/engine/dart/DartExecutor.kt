// Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor: runs no Dart, it only
// holds the messenger through which the Dart side (an example or a test) talks to native code.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
