package com.allerix.moor.ali_auth_plugin

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.allerix.moor.idleMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 20: the footer row that another library's login page places in its own layout. */
@RunWith(RobolectricTestRunner::class)
class MoorAuthFooterRowTest {
    @Test
    fun rowMovesToTheBottomOfTheDecorViewUnderTheLoginButton() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val loginPage = FrameLayout(activity)
        activity.setContentView(loginPage)
        val row = MoorAuthFooterRow(activity)
        row.addView(TextView(activity).apply { text = "《服务协议》" }, ViewGroup.LayoutParams(100, 40))
        loginPage.addView(row)

        idleMain()

        assertSame(activity.window.decorView, row.parent)
        val params = row.layoutParams as FrameLayout.LayoutParams
        assertEquals(Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM, params.gravity)
        val density = activity.resources.displayMetrics.density
        // 140dp to the login button's bottom, less a 12dp gap and the row's own height.
        assertEquals((140 * density + 0.5f).toInt() - (12 * density + 0.5f).toInt() - row.height, params.bottomMargin)
        assertEquals(40, row.height)
    }
}
