package com.allerix.moor.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.allerix.moor.MainActivity
import com.allerix.moor.R
import com.allerix.moor.dart
import com.allerix.moor.idleMain
import com.allerix.moor.startApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Jobs 3, 15 and 16: the home-screen widgets show the queue that the Dart side keeps. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    private fun queue(vararg contents: String, pinned: Boolean = false) {
        val items = contents.mapIndexed { i, c -> """{"id":"$i","content":"$c","isRead":false}""" }
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.mindfulness_items", items.joinToString(",", "[", "]"))
            .putBoolean("flutter.mindfulness_is_pinned", pinned).commit()
    }

    private fun text(id: Int) = widgets.getViewFor(id).findViewById<TextView>(R.id.widget_content)
    private fun pin(id: Int) = widgets.getViewFor(id).findViewById<ImageView>(R.id.widget_pin_icon)

    @Test
    fun smallWidgetShowsTheHeadOfTheQueueAndOpensTheApp() {
        queue("Breathe in", "Let go", pinned = true)
        val id = widgets.createWidget(MindfulnessSmallWidgetProvider::class.java, R.layout.widget_layout_small)
        assertEquals("Breathe in", text(id).text.toString())
        assertEquals(R.drawable.ic_pin_on, shadowOf(pin(id).drawable).createdFromResId)
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, app.resources.displayMetrics), text(id).textSize)

        widgets.getViewFor(id).findViewById<View>(R.id.widget_container).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        queue()
        val empty = widgets.createWidget(MindfulnessSmallWidgetProvider::class.java, R.layout.widget_layout_small)
        assertEquals(app.getString(R.string.mindfulness_default_text), text(empty).text.toString())
        assertEquals(View.GONE, pin(empty).visibility)
    }

    @Test
    fun bigWidgetSizesTextByLanguageShowsFakeViewOnOverflowAndRedrawsOnResize() {
        queue("深呼吸")
        val id = widgets.createWidget(MindfulnessBigWidgetProvider::class.java, R.layout.widget_layout)
        val view = widgets.getViewFor(id)
        assertEquals("深呼吸", text(id).text.toString())
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, app.resources.displayMetrics), text(id).textSize)
        assertEquals(R.drawable.ic_pin_off, shadowOf(pin(id).drawable).createdFromResId)
        assertEquals(View.GONE, view.findViewById<View>(R.id.fake_view).visibility)

        queue("慢慢地吸气，感受空气进入身体，再慢慢地呼气，让肩膀放松下来，把注意力带回此刻的呼吸与心跳。")
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .setClass(app, MindfulnessBigWidgetProvider::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        idleMain()
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById<View>(R.id.fake_view).visibility)
        assertEquals(R.drawable.ic_pin_off, shadowOf(pin(id).drawable).createdFromResId)
    }

    @Test
    fun bigWidgetFallsBackToTheFirstImageWithARoundedCorner() {
        queue("Breathe")
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.mindfulness_current_image_name", "no_such_image").commit()
        val id = widgets.createWidget(MindfulnessBigWidgetProvider::class.java, R.layout.widget_layout)
        val bitmap = (widgets.getViewFor(id).findViewById<ImageView>(R.id.widget_icon).drawable as BitmapDrawable).bitmap
        assertEquals(0xFF8EC5E8.toInt(), bitmap.getPixel(bitmap.width / 2, bitmap.height / 2))
        assertEquals(0xFF8EC5E8.toInt(), bitmap.getPixel(0, bitmap.height - 1))
        assertEquals(0, bitmap.getPixel(bitmap.width - 1, bitmap.height - 1))
    }

    @Test
    fun updateWidgetRedrawsThePlacedWidgets() {
        val dart = startApp().dart
        assertEquals(false, dart.callFromDart("com.allerix.moor/widget_refresh", "updateWidget").value)
        queue("Before")
        val id = widgets.createWidget(MindfulnessSmallWidgetProvider::class.java, R.layout.widget_layout_small)
        queue("After")
        assertEquals(true, dart.callFromDart("com.allerix.moor/widget_refresh", "updateWidget").value)
        idleMain()
        assertEquals("After", text(id).text.toString())
    }
}
