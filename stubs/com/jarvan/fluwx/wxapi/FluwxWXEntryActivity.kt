// Stand-in for the fluwx plugin's WeChat callback activity (WeChat sign-in and pay are not
// rebuilt): it takes the callback intent and finishes.
package com.jarvan.fluwx.wxapi

import android.app.Activity
import android.os.Bundle

open class FluwxWXEntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
