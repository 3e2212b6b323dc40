/*
 * Reads the app's own signing certificate and returns digests of it as lowercase hex strings. Both
 * digest methods follow one path. They fetch package info with GET_SIGNATURES, hash the first
 * certificate's bytes, and write each digest byte as two hex digits. They return an empty string
 * when no signature exists or any step throws. logAllSignatures calls both, and each getter also
 * logs its own result.
 */
package com.allerix.moor

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import java.security.MessageDigest
import java.util.Locale

/**
 * 应用签名辅助类
 * 用于获取应用的签名 MD5 值
 */
object SignatureHelper {
    private const val TAG = "SignatureHelper"
    
    /**
     * 获取应用签名的 MD5 值（不带冒号，小写）
     */
    fun getAppSignatureMD5(context: Context): String {
        try {
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNATURES
            )
            
            val signatures = packageInfo.signatures
            if (signatures.isNullOrEmpty()) {
                Log.e(TAG, "No signatures found")
                return ""
            }
            
            // Only the first certificate is hashed, so an app signed with several certificates
            // reports just one.
            val cert = signatures[0].toByteArray()
            val md = MessageDigest.getInstance("MD5")
            md.update(cert)
            val digest = md.digest()
            
            val hexString = StringBuilder()
            // Masking with 0xFF maps a signed byte to 0..255: byte -1 gives 255, "ff"; byte 10
            // gives "a", padded to "0a", so the 16-byte MD5 digest always yields 32 characters.
            for (b in digest) {
                val hex = Integer.toHexString(0xFF and b.toInt())
                if (hex.length == 1) hexString.append('0')
                hexString.append(hex)
            }
            
            val result = hexString.toString().lowercase(Locale.ROOT)
            Log.d(TAG, "=" .repeat(60))
            Log.d(TAG, "应用签名 MD5 (微信格式): $result")
            Log.d(TAG, "=" .repeat(60))
            
            return result
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get signature", e)
            return ""
        }
    }
    
    /**
     * 获取应用签名的 SHA1 值（用于调试）
     */
    fun getAppSignatureSHA1(context: Context): String {
        try {
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNATURES
            )
            
            val signatures = packageInfo.signatures
            if (signatures.isNullOrEmpty()) {
                return ""
            }
            
            val cert = signatures[0].toByteArray()
            // Formatted as in the MD5 path; the 20-byte SHA1 digest yields 40 hex characters.
            val md = MessageDigest.getInstance("SHA1")
            md.update(cert)
            val digest = md.digest()
            
            val hexString = StringBuilder()
            for (b in digest) {
                val hex = Integer.toHexString(0xFF and b.toInt())
                if (hex.length == 1) hexString.append('0')
                hexString.append(hex)
            }
            
            val result = hexString.toString().lowercase(Locale.ROOT)
            Log.d(TAG, "应用签名 SHA1: $result")
            
            return result
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get SHA1 signature", e)
            return ""
        }
    }
    
    /**
     * 打印所有签名信息（调试用）
     */
    fun logAllSignatures(context: Context) {
        Log.d(TAG, "=" .repeat(80))
        Log.d(TAG, "应用包名: ${context.packageName}")
        // Each getter fetches package info again and also logs its own value.
        Log.d(TAG, "MD5 签名: ${getAppSignatureMD5(context)}")
        Log.d(TAG, "SHA1 签名: ${getAppSignatureSHA1(context)}")
        Log.d(TAG, "=" .repeat(80))
    }
}
