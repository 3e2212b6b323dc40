/*
 * Lets Dart switch the over-scroll mode of the first WebView found in the current activity's view
 * tree. The activity comes from the ActivityAware callbacks. The WebView is found by a depth-first
 * search from the window's decor view and then cached, and every activity or engine detach clears
 * that cache. disableScroll sets OVER_SCROLL_NEVER. enableScroll restores
 * OVER_SCROLL_IF_CONTENT_SCROLLS, but only on an already cached view, and then drops the cache.
 */
package com.allerix.moor.plugins

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * WebView 滚动控制插件
 * 
 * 直接控制 Android WebView 原生滚动属性：
 * View.setOverScrollMode(OVER_SCROLL_NEVER) - 禁用过度滚动
 */
class WebViewScrollControlPlugin : FlutterPlugin, ActivityAware, MethodCallHandler {
    private var activity: Activity? = null
    private var channel: MethodChannel? = null
    /**
     * Only getWebView fills this cache, and only after a search finds a WebView.
     */
    private var cachedWebView: WebView? = null

    companion object {
        private const val TAG = "WebViewScroll"
        private const val CHANNEL_NAME = "webview_scroll_control"
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME).apply {
            // this@WebViewScrollControlPlugin names the plugin itself, not the MethodChannel that
            // apply uses as its receiver.
            setMethodCallHandler(this@WebViewScrollControlPlugin)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        cachedWebView = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
        cachedWebView = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
        cachedWebView = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "disableScroll" -> {
                disableWebViewScroll()
                // Both methods reply success(null) whether or not a WebView was found and changed.
                result.success(null)
            }
            "enableScroll" -> {
                enableWebViewScroll()
                result.success(null)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * 递归查找 WebView 实例
     */
    private fun findWebViewInHierarchy(view: View): WebView? {
        // This is a pre-order depth-first search: a view is tested before its children, and
        // children are visited in index order, so the first WebView in that order is returned.
        if (view is WebView) {
            return view
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val result = findWebViewInHierarchy(view.getChildAt(i))
                if (result != null) {
                    return result
                }
            }
        }
        return null
    }

    /**
     * 获取并缓存 WebView 实例
     */
    private fun getWebView(): WebView? {
        // A cached view is returned without checking that it is still attached; only the detach
        // callbacks clear it.
        if (cachedWebView != null) {
            return cachedWebView
        }

        val currentActivity = activity ?: run {
            Log.w(TAG, "Activity 引用为空，无法查找 WebView")
            return null
        }

        // With no window or decor view there is nothing to search, so null is returned.
        val rootView = currentActivity.window?.decorView ?: return null
        val webView = findWebViewInHierarchy(rootView)

        if (webView != null) {
            cachedWebView = webView
            Log.d(TAG, "✅ 找到 WebView 实例")
        } else {
            // Nothing is cached on a miss, so the next call searches the view tree again.
            Log.w(TAG, "⚠️ 未在 View 层级中找到 WebView（可能使用 VirtualDisplay 渲染）")
        }

        return webView
    }

    /**
     * 禁用 WebView 原生过度滚动
     * 通过 View.setOverScrollMode() 禁用
     */
    private fun disableWebViewScroll() {
        Log.d(TAG, "禁用 WebView 原生滚动")

        val webView = getWebView()
        if (webView != null) {
            webView.overScrollMode = View.OVER_SCROLL_NEVER
            Log.d(TAG, "✅ 已设置 overScrollMode = OVER_SCROLL_NEVER")
            return
        } else {
            Log.w(TAG, "⚠️ 无法获取 WebView 实例，仅依赖 JS 注入禁用滚动")
        }
    }

    /**
     * 恢复原生滚动
     */
    private fun enableWebViewScroll() {
        Log.d(TAG, "启用 WebView 原生滚动")

        // enableScroll never searches; if disableScroll found no view, or the cache has since been
        // cleared, it does nothing. Clearing the cache afterwards makes the next disableScroll
        // search again.
        if (cachedWebView != null) {
            cachedWebView!!.overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
            Log.d(TAG, "✅ 已恢复 overScrollMode = OVER_SCROLL_IF_CONTENT_SCROLLS")
            cachedWebView = null
        }
    }
}
