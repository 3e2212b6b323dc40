/*
 * Declares the Flutter-hosting activity; all behaviour comes from FlutterActivity.
 */
package com.allerix.lighteryou.moor

import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity() {
}
