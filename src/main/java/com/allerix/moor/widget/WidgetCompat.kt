package com.allerix.moor.widget

import android.app.PendingIntent
import android.os.Build

/**
 * 小组件兼容工具类
 * 用于处理 Android 版本差异
 */
object WidgetCompat {

    private const val TAG = "WidgetCompat"

    /**
     * 获取 PendingIntent 的 flags（兼容不同 Android 版本）
     * Android 12+ (API 31+) 必须指定 FLAG_IMMUTABLE 或 FLAG_MUTABLE
     */
    fun getPendingIntentFlags(baseFlags: Int): Int {
        // FLAG_IMMUTABLE blocks senders from filling in the intent, so callers needing fill-in
        // cannot use this on API 31+.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ 必须指定 IMMUTABLE 或 MUTABLE
            baseFlags or PendingIntent.FLAG_IMMUTABLE
        } else {
            // Android 11 及以下版本
            baseFlags
        }
    }
}
