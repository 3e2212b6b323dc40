/*
 * Answers a Flutter method channel with how the app was distributed: the channel string that
 * WalleChannelReader finds in the installed package, the installer's package name, and a combined
 * map. The installer lookup runs only when GetuiPrivacyPlugin.hasUserConsented() returns true, and
 * yields null otherwise. The combined map also derives a channel label from the installer name.
 * Both lookups catch their own exceptions and answer null, not a channel error.
 */
package com.allerix.moor.plugins

import android.content.Context
import android.util.Log
import com.meituan.android.walle.WalleChannelReader
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

/**
 * Walle 渠道读取 Flutter 插件
 * 通过 MethodChannel 向 Dart 层暴露渠道信息
 */
class WalleChannelPlugin : FlutterPlugin {
    private lateinit var context: Context
    /**
     * Nullable so that onDetachedFromEngine can drop the channel after removing its handler.
     */
    private var methodChannel: MethodChannel? = null
    private val TAG = "WalleChannelPlugin"
    private val CHANNEL_NAME = "com.allerix.moor/walle_channel"

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        methodChannel = MethodChannel(
            binding.binaryMessenger,
            CHANNEL_NAME
        ).apply {
            setMethodCallHandler { call, result ->
                when (call.method) {
                    "getChannel" -> {
                        // Replies with null when no channel can be read, not with an error.
                        result.success(getWalleChannel())
                    }
                    "getInstallerPackageName" -> {
                        result.success(getInstallerPackageName())
                    }
                    "getChannelInfo" -> {
                        result.success(getFullChannelInfo())
                    }
                    else -> {
                        result.notImplemented()
                    }
                }
            }
        }
        Log.d(TAG, "WalleChannelPlugin 已初始化")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null
    }

    /**
     * 获取 Walle 渠道号
     */
    private fun getWalleChannel(): String? {
        try {
            val channel = WalleChannelReader.getChannel(context)
            // An empty string is treated like a missing channel, and both lead to null.
            if (channel != null && channel.isNotEmpty()) {
                Log.d(TAG, "从 Walle 读取渠道: $channel")
                return channel
            }
        } catch (e: Exception) {
            Log.w(TAG, "读取 Walle 渠道失败: ${e.message}")
        }
        Log.d(TAG, "Walle 渠道信息为空，返回 null")
        return null
    }

    /**
     * 获取安装来源包名（仅在用户同意隐私政策后获取）
     */
    private fun getInstallerPackageName(): String? {
        // 防御性检查：确保用户已同意隐私政策
        val hasConsented = GetuiPrivacyPlugin.hasUserConsented()
        // Consent is checked on every call and not cached, so granting it later takes effect on
        // the next request.
        if (!hasConsented) {
            Log.w(TAG, "用户未同意隐私政策，跳过安装来源获取")
            return null
        }
        
        return try {
            val packageManager = context.packageManager
            @Suppress("DEPRECATION")
            val installerPackageName = packageManager.getInstallerPackageName(context.packageName)
            Log.d(TAG, "安装来源包名: $installerPackageName")
            installerPackageName
        } catch (e: Exception) {
            Log.w(TAG, "获取安装来源失败: ${e.message}")
            null
        }
    }

    /**
     * 获取完整渠道信息
     */
    private fun getFullChannelInfo(): Map<String, Any?> {
        val walleChannel = getWalleChannel()
        val installerPackageName = getInstallerPackageName()
        
        // 根据安装来源推断渠道
        val inferredChannel = inferChannelFromInstaller(installerPackageName)
        
        // All four keys are always present; the first three can be null. For example, with consent
        // given and installer "com.android.chrome", installerPackageName is that string and
        // inferredChannel is "h5".
        return mapOf(
            "walleChannel" to walleChannel,
            "installerPackageName" to installerPackageName,
            "inferredChannel" to inferredChannel,
            "packageName" to context.packageName
        )
    }

    /**
     * 根据安装来源包名推断渠道
     */
    private fun inferChannelFromInstaller(installer: String?): String? {
        if (installer == null) return null
        
        // Matching is exact on the whole package name, so any installer not listed maps to null.
        return when (installer) {
            // 应用商店
            "com.android.vending" -> "googlePlay"
            "com.tencent.android.qqdownloader" -> "yingyongbao"
            "com.xiaomi.market" -> "xiaomi"
            "com.huawei.appmarket" -> "huawei"
            "com.oppo.market" -> "oppo"
            "com.vivo.appstore" -> "vivo"
            "com.hihonor.appmarket" -> "honor"
            
            // 浏览器
            "com.android.chrome" -> "h5"
            "com.android.browser" -> "h5"
            "com.oppo.browser" -> "h5"
            "com.huawei.browser" -> "h5"
            "com.sec.android.app.sbrowser" -> "h5"
            "com.miui.browser" -> "h5"
            "com.vivo.browser" -> "h5"
            
            else -> {
                Log.d(TAG, "未知安装来源: $installer，默认返回 null")
                null
            }
        }
    }
}
