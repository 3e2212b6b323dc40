package com.allerix.moor.wxapi

import com.jarvan.fluwx.wxapi.FluwxWXEntryActivity

/**
 * 微信支付回调 Activity，由 fluwx 的 [FluwxWXEntryActivity] 处理。
 */
class WXPayEntryActivity : FluwxWXEntryActivity()
