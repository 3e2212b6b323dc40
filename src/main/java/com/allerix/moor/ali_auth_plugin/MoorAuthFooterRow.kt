/*
 * Row view that, once attached, moves itself out of the login SDK's layout into the window's
 * DecorView. There it is pinned bottom-centre, just below a login button expected 140dp above the
 * screen bottom. Attachment posts tryAnchorToDecorBottom. That method retries while no DecorView
 * ancestor exists and otherwise falls back to moveToEndOfSdkParent. After a successful move, a
 * posted sync corrects the bottom margin from the row's measured height. The anchored flag stops
 * further moves when the view is re-attached.
 */
package com.allerix.moor.ali_auth_plugin

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * 页脚行挂到 DecorView 底部、位于登录按钮下方；找不到 DecorView 时移到 SDK 父布局末尾。
 */
internal class MoorAuthFooterRow(context: Context) : LinearLayout(context) {
    private var anchored = false
    private var retryCount = 0
    private val loginBtnBottomOffsetDp = 140f

    private val gapBelowLoginBtnDp = 12f

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (anchored) return
        post { tryAnchorToDecorBottom() }
    }

    /**
     * Rounds to the nearest pixel: 12dp at density 2.75 is 33.0 + 0.5, truncated to 33.
     */
    private fun dp(value: Float): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()

    private fun findAncestorDecorFrame(): FrameLayout? {
        var p = parent
        while (p != null) {
            // Matched by class name because the DecorView class is not public API.
            if (p is FrameLayout && p.javaClass.name.contains("DecorView")) {
                return p
            }
            p = p.parent
        }
        return null
    }

    
    private fun syncBottomMarginBelowLoginButton() {
        val lp = layoutParams as? FrameLayout.LayoutParams ?: return
        val selfH = height
        if (selfH == 0) {
            post { syncBottomMarginBelowLoginButton() }
            return
        }
        // Puts the row's bottom edge 12dp below the login button's bottom: at density 2 with a
        // 60px row, 280 - 24 - 60 = 196px, floored at 8dp (16px).
        val desired = (dp(loginBtnBottomOffsetDp) - dp(gapBelowLoginBtnDp) - selfH)
            .coerceAtLeast(dp(8f))
        if (lp.bottomMargin != desired) {
            lp.bottomMargin = desired
            layoutParams = lp
        }
    }


    private fun tryAnchorToDecorBottom() {
        if (anchored || parent == null) return
        val decor = findAncestorDecorFrame()
        if (decor == null) {
            // Post-increment: calls made while the count is 0..7 reschedule, giving up to eight
            // retries 32ms apart before the fallback.
            if (retryCount++ < 8) {
                postDelayed({ tryAnchorToDecorBottom() }, 32L)
            } else {
                moveToEndOfSdkParent()
            }
            return
        }
        val sdkParent = parent as? ViewGroup ?: return
        // Already a direct child of the DecorView, so there is nothing to move.
        if (sdkParent === decor) {
            anchored = true
            return
        }
        // An assumed 32dp row height sets the first margin until the real height is known.
        val defaultRowHeightPx = dp(32f)
        val targetLoginBottomPx = dp(loginBtnBottomOffsetDp)
        val gapPx = dp(gapBelowLoginBtnDp)
        val bottomMargin = (targetLoginBottomPx - gapPx - defaultRowHeightPx).coerceAtLeast(dp(8f))
        val lp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply {
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
            this.bottomMargin = bottomMargin
        }
        try {
            sdkParent.removeView(this)
            decor.addView(this, lp)
            elevation = dp(6f).toFloat()
            post { syncBottomMarginBelowLoginButton() }
            anchored = true
        } catch (e: Exception) {
            Log.w("AliAuthPlugin", "页脚挂到 DecorView 失败: ${e.message}")
            moveToEndOfSdkParent()
        }
    }

    private fun moveToEndOfSdkParent() {
        val p = parent as? ViewGroup ?: return
        val idx = p.indexOfChild(this)
        if (idx < 0 || idx == p.childCount - 1) return
        val keep = layoutParams
        try {
            p.removeView(this)
            p.addView(this, keep)
        } catch (_: Exception) {
        }
    }
}
