/*
 * Bridges a Flutter method channel to the analytics SDK's privacy and startup calls. The static
 * preInit can run before any engine attaches and takes effect at most once. Over the channel,
 * setPrivacyConsent records consent and passes it to the SDK through reflection, and initSdk is
 * refused until that consent is recorded. The consent and pre-init flags live in the companion
 * object, so every plugin instance shares them and they keep their values after an engine
 * detaches. isPreInitialized and hasConsent let Dart read both flags back.
 */
package com.allerix.moor.plugins

import android.content.Context
import android.util.Log
import com.umeng.commonsdk.UMConfigure
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class UmengPrivacyPlugin: FlutterPlugin, MethodCallHandler {
    /**
     * Both lateinit fields are set in onAttachedToEngine, so any method-call path that reads
     * context needs the plugin to be attached first.
     */
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    
    companion object {
        private const val TAG = "UmengPrivacyPlugin"
        private const val CHANNEL_NAME = "umeng_privacy_plugin"
        
        // 隐私合规状态
        private var hasPrivacyConsent = false
        /**
         * Becomes true only after UMConfigure.preInit returns without throwing, so a failed
         * attempt can be retried by calling preInit again.
         */
        private var isPreInitialized = false
        
        @Volatile
        var instance: UmengPrivacyPlugin? = null
            private set
        
        /**
         * 预初始化友盟 SDK（只执行一次）
         */
        fun preInit(context: Context, appKey: String, channel: String) {
            // This guard turns every call after the first successful one into a logged no-op.
            if (isPreInitialized) {
                Log.w(TAG, "Umeng SDK already pre-initialized")
                return
            }
            
            try {
                Log.d(TAG, "Pre-initializing Umeng SDK, appKey: $appKey, channel: $channel")
                
                UMConfigure.preInit(context, appKey, channel)
                isPreInitialized = true
                
                Log.d(TAG, "Umeng SDK pre-initialized successfully")
            } catch (e: Exception) {
                Log.e(TAG, "Umeng SDK pre-initialization failed: ${e.message}", e)
            }
        }
        
        /**
         * 设置隐私合规状态（兼容友盟不同版本签名）
         */
        private fun setPrivacyStrategy(context: Context, hasPrivacy: Boolean) {
            try {
                // 候选方法签名列表（按优先级）
                // A signature that this SDK version lacks is skipped, so the others are still tried.
                val candidates = listOfNotNull(
                    runCatching { UMConfigure::class.java.getDeclaredMethod(
                        "setPrivacyPolicyStrategy", 
                        Context::class.java, 
                        java.lang.Boolean.TYPE
                    ) }.getOrNull(),
                    runCatching { UMConfigure::class.java.getDeclaredMethod(
                        "setPrivacyPolicyStrategy",
                        java.lang.Boolean.TYPE
                    ) }.getOrNull()
                )
                
                var success = false
                for (method in candidates) {
                    try {
                        method.isAccessible = true
                        // The method is chosen by parameter count and invoked with a null receiver
                        // as a static call; for example, if only the Boolean form exists, the list
                        // holds one method and the size-1 branch calls invoke(null, hasPrivacy).
                        when (method.parameterTypes.size) {
                            1 -> {
                                method.invoke(null, hasPrivacy)
                                success = true
                                Log.d(TAG, "Privacy strategy set successfully via ${method.parameterTypes.map { it.simpleName }}")
                                // The loop stops at the first call that succeeds, so the privacy
                                // strategy is sent to the SDK only once.
                                break
                            }
                            2 -> {
                                method.invoke(null, context, hasPrivacy)
                                success = true
                                Log.d(TAG, "Privacy strategy set successfully via ${method.parameterTypes.map { it.simpleName }}")
                                break
                            }
                        }
                    } catch (e: Exception) {
                        // A failing candidate is only logged, and the loop goes on to the next
                        // signature.
                        Log.d(TAG, "Method signature ${method.parameterTypes.map { it.simpleName }} failed: ${e.message}")
                    }
                }
                
                if (!success) {
                    Log.w(TAG, "All privacy strategy methods failed, privacy will be handled by init()")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to set privacy strategy: ${e.message}")
            }
        }
    }
    
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The application context is kept, so later SDK calls do not depend on any activity's
        // lifetime.
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)
        instance = this
        Log.d(TAG, "UmengPrivacyPlugin attached to Flutter engine")
    }
    
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The companion flags are left as they are, so a later attach still sees the earlier
        // consent and pre-init state.
        channel.setMethodCallHandler(null)
        instance = null
        Log.d(TAG, "UmengPrivacyPlugin detached from Flutter engine")
    }
    
    override fun onMethodCall(call: MethodCall, result: Result) {
        Log.d(TAG, "Method call: ${call.method}")
        
        when (call.method) {
            "setPrivacyConsent" -> {
                // A missing or null consent argument counts as false, which also withdraws any
                // consent given earlier.
                val consent = call.argument<Boolean>("consent") ?: false
                setPrivacyConsent(consent)
                result.success(true)
            }
            "initSdk" -> {
                val appKey = call.argument<String>("appKey")
                val channel = call.argument<String>("channel")
                // Arguments are checked before consent, so a call that lacks both arguments and
                // consent gets INVALID_ARGUMENT, not NO_CONSENT.
                if (appKey != null && channel != null) {
                    if (hasPrivacyConsent) {
                        initSdk(appKey, channel)
                        // initSdk catches its own exceptions, so this reply is true even when the
                        // SDK's init threw and was only logged.
                        result.success(true)
                    } else {
                        Log.w(TAG, "Attempted to initialize Umeng SDK without privacy consent")
                        result.error("NO_CONSENT", "User has not consented to privacy policy", null)
                    }
                } else {
                    result.error("INVALID_ARGUMENT", "appKey and channel are required", null)
                }
            }
            "logCustomMessage" -> {
                // UMCrashLog 不在当前使用的 apm SDK 中
                Log.w(TAG, "logCustomMessage is not available in current apm SDK version")
                // Both of these methods always answer with a NOT_AVAILABLE error, so Dart gets an
                // error and not notImplemented.
                result.error("NOT_AVAILABLE", "UMCrashLog API not available", null)
            }
            "setCustomData" -> {
                // UMCrashData 不在当前使用的 apm SDK 中
                Log.w(TAG, "setCustomData is not available in current apm SDK version")
                result.error("NOT_AVAILABLE", "UMCrashData API not available", null)
            }
            "isPreInitialized" -> {
                result.success(isPreInitialized)
            }
            "hasConsent" -> {
                result.success(hasPrivacyConsent)
            }
            else -> {
                result.notImplemented()
            }
        }
    }
    
    /**
     * 设置隐私合规状态
     */
    private fun setPrivacyConsent(consent: Boolean) {
        // The flag is stored before the SDK is told, so it reflects the choice even if every
        // reflective call fails.
        hasPrivacyConsent = consent
        Log.d(TAG, "Privacy consent set to: $consent")
        
        try {
            // 将隐私合规状态同步给友盟 SDK
            setPrivacyStrategy(context, consent)
            Log.d(TAG, "Privacy consent configured successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set privacy consent: ${e.message}")
        }
    }
    
    /**
     * 初始化友盟 SDK
     * 注意：必须在用户同意隐私政策后才能调用
     */
    private fun initSdk(appKey: String, channel: String) {
        Log.d(TAG, "Initializing Umeng SDK, appKey: $appKey, channel: $channel")
        
        try {
            // 设置隐私合规状态为 true
            setPrivacyConsent(true)
            
            UMConfigure.init(
                context,
                appKey,
                channel,
                UMConfigure.DEVICE_TYPE_PHONE,
                null // Push secret
            )
            
            // 设置 Flutter 包装类型
            try {
                // The wrapper type is set by reflection, and a failure here is only logged without
                // undoing the init above.
                val setWraperTypeMethod = UMConfigure::class.java.getDeclaredMethod(
                    "setWraperType",
                    String::class.java,
                    String::class.java
                )
                setWraperTypeMethod.isAccessible = true
                setWraperTypeMethod.invoke(null, "flutter", "1.0")
                Log.d(TAG, "✅ setWraperType(flutter, 1.0) success")
            } catch (e: Exception) {
                Log.w(TAG, "Failed to set wrapper type: ${e.message}")
            }
            
            Log.d(TAG, "Umeng SDK initialized successfully")
            
        } catch (e: Exception) {
            Log.e(TAG, "Umeng SDK initialization failed: ${e.message}", e)
        }
    }
}
