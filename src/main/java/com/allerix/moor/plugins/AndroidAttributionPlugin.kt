/*
 * Gathers install attribution for Flutter through one method channel: one call registers the OAID
 * library with the Application, the other fetches an OAID and an install referrer string on an IO
 * coroutine and answers on the main thread with a map of both. Each callback-based lookup is
 * wrapped as a suspend call. The OAID gets up to three timed attempts, and the referrer gets one
 * timed attempt. Failures caught here become empty strings, so the Dart side receives a map rather
 * than an error. onAttachedToEngine must run first, since it sets the channel and context.
 */
package com.allerix.moor.plugins

import android.app.Application
import android.content.Context

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.DeviceIdentifier
import com.github.gzuliyujiang.oaid.IGetter

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Android 渠道归因插件
 * 获取 OAID 和 Install Referrer
 */
class AndroidAttributionPlugin : FlutterPlugin, MethodCallHandler {
    /**
     * Both fields are lateinit, so reading them before attach throws.
     */
    private lateinit var channel: MethodChannel
    private lateinit var context: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "com.allerix.moor/android_attribution")
        channel.setMethodCallHandler(this)
        // The application context is used by both the OAID and referrer clients.
        context = binding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is cleared; the context stays set.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getAttributionData" -> getAttributionData(result)
            "preRegisterOAID" -> {
                // 提前注册 OAID 服务
                DeviceIdentifier.register(context.applicationContext as Application)
                // Answers null once register returns.
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private fun getAttributionData(result: Result) {
        // A fresh scope per call, not tied to the plugin's lifecycle; Result is answered on the
        // main thread via withContext.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Worst case is 3 attempts of 8 s plus 0.5 s and 1 s delays, about 25.5 s before
                // the referrer lookup starts.
                val oaid = getOaidWithRetry()
                // A timeout leaves only the referrer empty, and the OAID found is still answered.
                val installReferrer = withTimeoutOrNull(8000L) {
                    getInstallReferrer()
                } ?: ""
                
                withContext(Dispatchers.Main) {
                    result.success(mapOf(
                        "oaid" to oaid,
                        "installReferrer" to installReferrer
                    ))
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    result.success(mapOf(
                        "oaid" to "",
                        "installReferrer" to ""
                    ))
                }
            }
        }
    }

    /**
     * OAID 重试机制
     */
    private suspend fun getOaidWithRetry(maxRetries: Int = 3): String {
        // Attempts are numbered 0, 1 and 2, and each retry is slower than the last.
        repeat(maxRetries) { attempt ->
            if (attempt > 0) {
                delay(attempt * 500L) // 递增延迟：0ms, 500ms, 1000ms
            }
            try {
                // A timeout throws here and is caught below, so the loop moves on; an empty string
                // also counts as a miss.
                val oaid = withTimeout(8000L) {
                    getOaid()
                }
                if (oaid.isNotEmpty()) {
                    return oaid
                }
            } catch (_: Exception) {
                // 继续重试
            }
        }
        // Reached after three failed or empty attempts.
        return ""
    }

    /**
     * 获取 OAID
     */
    private suspend fun getOaid(): String = suspendCancellableCoroutine { cont ->
        DeviceID.getOAID(context, object : IGetter {
            override fun onOAIDGetComplete(result: String?) {
                // The isActive guard stops a second callback from resuming the continuation twice,
                // which would throw.
                if (cont.isActive) {
                    cont.resume(result ?: "")
                }
            }

            override fun onOAIDGetError(error: Exception?) {
                if (cont.isActive) {
                    // An error resolves to an empty string, which the retry loop treats as a miss.
                    cont.resume("")
                }
            }
        })
    }

    private suspend fun getInstallReferrer(): String = suspendCancellableCoroutine { cont ->
        val referrerClient = InstallReferrerClient.newBuilder(context).build()
        // A timeout cancels the wait; the connection is closed then too.
        cont.invokeOnCancellation { referrerClient.endConnection() }

        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                var referrer = ""
                // Only an OK response reads the referrer; every other code leaves it empty.
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    try {
                        referrer = referrerClient.installReferrer.installReferrer ?: ""
                    } catch (_: Exception) {}
                }
                // The connection is closed before resuming, so it never outlives the lookup.
                referrerClient.endConnection()
                if (cont.isActive) {
                    cont.resume(referrer)
                }
            }

            // A disconnect closes the connection and resolves to an empty string instead of
            // waiting out the timeout.
            override fun onInstallReferrerServiceDisconnected() {
                referrerClient.endConnection()
                if (cont.isActive) {
                    cont.resume("")
                }
            }
        })
    }
}
