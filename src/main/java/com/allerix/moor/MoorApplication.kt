/*
 * Application subclass that pre-initializes the Umeng SDK through UmengPrivacyPlugin at process
 * start, before any activity runs.
 */
package com.allerix.moor

import android.app.Application
import android.util.Log
import com.allerix.moor.plugins.UmengPrivacyPlugin

/**
 * 自定义 Application 类
 * 在 Application 层面预初始化友盟 SDK
 */
class MoorApplication : Application() {
    
    private val TAG = "MoorApplication"
    
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "MoorApplication onCreate")

        // 在 Application.onCreate 中友盟SDK预初始化
        UmengPrivacyPlugin.preInit(this, "YOUR_UMENG_APP_KEY", "internal")
        // Reached only if preInit returns without throwing.
        Log.d(TAG, "Umeng SDK pre-initialized in Application.onCreate")
    }

}
