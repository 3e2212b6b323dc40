/*
 * Renders the large home-screen widget, showing the current mindfulness item with a pin icon, a
 * language-sized text, an optional fake_view and a picture with a rounded bottom-right corner.
 * Every path goes through updateAppWidget: it reads the item and pin state from WidgetDataManager,
 * or falls back to updateWidgetWithDefaultData when no item exists, then pushes a freshly built
 * RemoteViews. Text height is measured against the widget's reported minimum size, so size changes
 * trigger a redraw. The daily refresh is shared with MindfulnessSmallWidgetProvider: the first
 * enable schedules it, and it is cancelled only when neither provider has any widget left.
 */
package com.allerix.moor.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log
import android.util.TypedValue
import android.widget.RemoteViews

import com.allerix.moor.MainActivity
import com.allerix.moor.R

/**
 * 正念一刻大尺寸桌面小组件提供者
 */
class MindfulnessBigWidgetProvider : AppWidgetProvider() {

    private val TAG = "MindfulnessBigWidget"

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "onUpdate: ${appWidgetIds.size} widgets")
        // 更新所有小组件
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class turns the standard widget broadcasts into the onUpdate, onEnabled,
        // onDisabled and onDeleted callbacks in this class; the when block below also acts on some
        // actions directly.
        super.onReceive(context, intent)
        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                if (appWidgetIds != null) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    for (appWidgetId in appWidgetIds) {
                        updateAppWidget(context, appWidgetManager, appWidgetId)
                    }
                }
            }
            // fake_view visibility depends on the widget's minimum width and height, so a resize
            // has to rebuild the views to measure the text again.
            AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED -> {
                // 监听小组件尺寸变化
                val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                // An absent extra gives INVALID_APPWIDGET_ID, which is treated as no widget.
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    updateAppWidget(context, appWidgetManager, appWidgetId)
                    Log.d(TAG, "小组件尺寸变化，重新更新UI: $appWidgetId")
                }
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        Log.d(TAG, "onDeleted: ${appWidgetIds.size} widgets")
    }

    /**
     * onEnabled runs when the first instance of this provider appears; scheduling again while
     * small widgets already exist is left to WidgetRefreshScheduler.
     */
    override fun onEnabled(context: Context) {
        Log.d(TAG, "onEnabled: Widget enabled")
        // 当第一个小组件被添加时，设置定时刷新
        WidgetRefreshScheduler.scheduleDailyRefresh(context)
    }

    /**
     * This fires when the last large widget goes, but small widgets may remain, so cancellation is
     * decided by counting both providers.
     */
    override fun onDisabled(context: Context) {
        Log.d(TAG, "onDisabled: Widget disabled")
        // 当最后一个小组件被删除时，取消定时刷新
        checkAndCancelRefreshIfNoWidgets(context)
    }

    /**
     * 更新单个小组件（大尺寸版本）
     */
    private fun updateAppWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        // 获取当前数据和置顶状态
        val currentItem = WidgetDataManager.getCurrentItem(context)
        // The pin state is read before the null check but is only used on the non-default path;
        // the default path hides the pin icon instead.
        val isPinned = WidgetDataManager.isPinned(context)

        // 如果没有数据，使用默认值
        if (currentItem == null) {
            Log.w(TAG, "当前数据为空，使用默认数据")
            // The default path sets no picture, so widget_icon keeps whatever the layout itself
            // defines.
            updateWidgetWithDefaultData(context, appWidgetManager, appWidgetId)
            return
        }

        // 检查数据是否变化，如果变化则更新图片
        WidgetDataManager.updateImageIfDataChanged(context)

        // 创建 RemoteViews
        val views = RemoteViews(context.packageName, R.layout.widget_layout)

        // 根据置顶状态设置图标
        if (isPinned) {
            views.setImageViewResource(R.id.widget_pin_icon, R.drawable.ic_pin_on)
        } else {
            views.setImageViewResource(R.id.widget_pin_icon, R.drawable.ic_pin_off)
        }

        // 设置文本内容并根据语言动态调整字体大小
        views.setTextViewText(R.id.widget_content, currentItem.content)
        // isMainlyChinese is true if the text holds even one character in the CJK ranges, e.g.
        // "Breathe 呼吸" gets 20sp and "Breathe" gets 14sp.
        val isMainlyChinese = LanguageDetector.isMainlyChinese(currentItem.content)
        val textSizeSp = if (isMainlyChinese) 20f else 14f
        // The same textSizeSp is passed to the measurement below; if these two values drift apart,
        // fake_view is chosen for a size that is not the one shown.
        views.setTextViewTextSize(R.id.widget_content, TypedValue.COMPLEX_UNIT_SP, textSizeSp)
        Log.d(TAG, "设置字体大小: ${if (isMainlyChinese) "中文" else "英文"} ${textSizeSp} sp")

        // 根据文本测量结果设置 fake_view 的可见性
        updateFakeViewVisibility(context, views, currentItem.content, textSizeSp, appWidgetManager, appWidgetId)

        // 设置图片（使用右下角圆角版本）
        val currentImageName = WidgetDataManager.getCurrentImageName(context)
        // The image name is read only after updateImageIfDataChanged has run, so a changed item
        // already shows its new picture.
        val imageResId = getImageResourceId(context, currentImageName)
        // A 15dp radius is 30px on a density-2.0 screen; the corner is cut into the bitmap because
        // RemoteViews cannot clip an ImageView.
        val roundedBitmap = createBottomRightRoundedBitmap(context, imageResId, 15f)
        // A null result from a failed decode or drawing error falls back to the plain resource
        // with square corners.
        if (roundedBitmap != null) {
            views.setImageViewBitmap(R.id.widget_icon, roundedBitmap)
        } else {
            views.setImageViewResource(R.id.widget_icon, imageResId)
        }
        views.setViewVisibility(R.id.widget_icon, android.view.View.VISIBLE)

        // 设置点击事件 - 打开应用
        val intent = Intent(context, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // WidgetCompat adds FLAG_IMMUTABLE on API 31 and above, where a PendingIntent must declare
        // its mutability.
        val flags = WidgetCompat.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)
        // Request code 0 and the same MainActivity intent are used on both paths and in the small
        // provider, so they all resolve to one PendingIntent that FLAG_UPDATE_CURRENT refreshes.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            flags
        )
        views.setOnClickPendingIntent(R.id.widget_container, pendingIntent)

        // 更新小组件
        appWidgetManager.updateAppWidget(appWidgetId, views)
        Log.d(TAG, "更新小组件成功: ${currentItem.id}, 置顶: $isPinned")
    }

    /**
     * 根据文本是否超出显示区域，设置 fake_view 的可见性
     * @param context 上下文
     * @param views RemoteViews 实例
     * @param text 显示的文本
     * @param textSizeSp 字体大小（sp）
     * @param appWidgetManager AppWidgetManager 实例，用于获取小组件尺寸
     * @param appWidgetId 小组件ID，用于获取小组件尺寸
     */
    private fun updateFakeViewVisibility(
        context: Context,
        views: RemoteViews,
        text: String,
        textSizeSp: Float,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        // Any exception from reading options or building the layout ends in the catch below, which
        // hides fake_view, so rendering never fails on measurement.
        try {
            // 小组件配置
            // 文本区域以外的顶部区域占用 55dp
            val headerHeightDp = 55
            val horizontalPaddingDp = 135  // 文本区域左右总共占用的宽度

            // 获取小组件尺寸（动态计算）
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            // A missing or zero option falls back to 310dp wide and 155dp high, so the measurement
            // still runs before the launcher reports a size.
            val minWidthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH).let { if (it > 0) it else 310 }
            val minHeightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT).let { if (it > 0) it else 155 }

            // 使用最小尺寸作为基准
            val widgetWidthDp = minWidthDp
            val widgetHeightDp = minHeightDp

            // 密度
            val density = context.resources.displayMetrics.density
            val scaledDensity = context.resources.displayMetrics.scaledDensity

            // 文本区域可用宽度和高度（px）
            val textWidthPx = ((widgetWidthDp * density).toInt() - (horizontalPaddingDp * density)).toInt()

            // 可用高度 = 总高度 - 顶部区域高度
            val totalHeightPx = (widgetHeightDp * density).toInt()
            // With density 2.0 and the fallback size, the text width is 620 - 270 = 350px and the
            // available height is 310 - 110 = 200px.
            val availableHeightPx = (totalHeightPx - (headerHeightDp * density)).toInt()

            // 使用 StaticLayout 精确测量文本高度
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                // The size is turned into pixels with scaledDensity, as the TextView does for sp.
                // The bold default typeface and the settings below are only accurate while they
                // match how widget_content draws its text.
                this.textSize = textSizeSp * scaledDensity
                this.typeface = Typeface.DEFAULT_BOLD
            }

            val staticLayout = StaticLayout.Builder.obtain(
                text,
                0,
                text.length,
                paint,
                textWidthPx
            )
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setIncludePad(false)
                .setLineSpacing(0f, 1f)
                .build()

            val textHeightPx = staticLayout.height
            // For example, five lines at 40px (20sp on a 2.0 screen) come to about 200px, which
            // does not show fake_view; one more line does.
            val shouldShowFakeView = textHeightPx > availableHeightPx

            // 设置 fake_view 的可见性
            views.setViewVisibility(R.id.fake_view,
                if (shouldShowFakeView) android.view.View.VISIBLE else android.view.View.GONE)

            Log.d(TAG, "文本高度测量: 文本高度=${textHeightPx}px, 阈值=${availableHeightPx}px, 显示fake_view=${shouldShowFakeView}")
        } catch (e: Exception) {
            Log.e(TAG, "测量文本高度失败", e)
            // 失败时默认隐藏 fake_view
            views.setViewVisibility(R.id.fake_view, android.view.View.GONE)
        }
    }

    /**
     * 根据图片文件名获取图片资源 ID
     */
    private fun getImageResourceId(context: Context, imageName: String): Int {
        // getIdentifier returns 0 when no drawable has this name, which selects the fallback
        // below.
        val resId = context.resources.getIdentifier(imageName, "drawable", context.packageName)
        return if (resId != 0) {
            resId
        } else {
            // 如果找不到，使用默认图片
            val defaultResId = context.resources.getIdentifier("mind_widget_01", "drawable", context.packageName)
            // The lookup by name is tried first, and the R constant is used only if that lookup
            // also returns 0.
            if (defaultResId != 0) defaultResId else R.drawable.mind_widget_01
        }
    }

    /**
     * 使用默认数据更新小组件
     */
    private fun updateWidgetWithDefaultData(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        val views = RemoteViews(context.packageName, R.layout.widget_layout)
        val defaultText = context.getString(R.string.mindfulness_default_text)
        views.setTextViewText(R.id.widget_content, defaultText)
        val isMainlyChinese = LanguageDetector.isMainlyChinese(defaultText)
        val textSizeSp = if (isMainlyChinese) 20f else 14f
        views.setTextViewTextSize(R.id.widget_content, TypedValue.COMPLEX_UNIT_SP, textSizeSp)
        updateFakeViewVisibility(context, views, defaultText, textSizeSp, appWidgetManager, appWidgetId)
        // Each RemoteViews is built fresh from the layout, so on the normal path the pin icon's
        // visibility comes from the layout again.
        views.setViewVisibility(R.id.widget_pin_icon, android.view.View.GONE)

        val intent = Intent(context, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        val flags = WidgetCompat.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            flags
        )
        views.setOnClickPendingIntent(R.id.widget_container, pendingIntent)

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * 检查是否还有其他 Provider，如果没有则取消定时刷新
     */
    private fun checkAndCancelRefreshIfNoWidgets(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val smallWidgetComponent = ComponentName(context, MindfulnessSmallWidgetProvider::class.java)
        val bigWidgetComponent = ComponentName(context, MindfulnessBigWidgetProvider::class.java)

        // getAppWidgetIds returns an empty array for a provider with no placed widgets, which the
        // check below relies on.
        val smallWidgetIds = appWidgetManager.getAppWidgetIds(smallWidgetComponent)
        val bigWidgetIds = appWidgetManager.getAppWidgetIds(bigWidgetComponent)

        // 如果两个 Provider 都没有 widget ID，说明所有 widget 都已删除
        if (smallWidgetIds.isEmpty() && bigWidgetIds.isEmpty()) {
            WidgetRefreshScheduler.cancelDailyRefresh(context)
            Log.d(TAG, "所有 widget 已删除，取消定时刷新")
        }
    }

    /**
     * 创建右下角圆角的 Bitmap（用于大尺寸widget）
     * @param context 上下文
     * @param imageResId 图片资源 ID
     * @param radiusDp 圆角半径（dp）
     * @return 圆角 Bitmap，创建失败返回 null
     */
    private fun createBottomRightRoundedBitmap(context: Context, imageResId: Int, radiusDp: Float): Bitmap? {
        return try {
            // decodeResource gives null for an undecodable resource, which the caller treats like
            // a drawing failure.
            val originalBitmap = BitmapFactory.decodeResource(context.resources, imageResId) ?: return null

            // 创建目标 Bitmap
            val resultBitmap = Bitmap.createBitmap(
                originalBitmap.width,
                originalBitmap.height,
                Bitmap.Config.ARGB_8888
            )

            val canvas = Canvas(resultBitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // CLAMP keeps each image pixel at its own coordinates, so filling the path paints
                // the original picture, and the cut corner stays transparent in the ARGB_8888
                // result.
                shader = BitmapShader(originalBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            }

            // 转换 dp 到 px
            val radiusPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                radiusDp,
                context.resources.displayMetrics
            )

            // 创建路径：创建整个矩形路径
            val rect = RectF(0f, 0f, originalBitmap.width.toFloat(), originalBitmap.height.toFloat())
            // 创建圆角矩形，只有右下角圆角，其他三个角为0
            val radii = floatArrayOf(
                0f, 0f,           // 左上角
                0f, 0f,           // 右上角
                radiusPx, radiusPx, // 右下角
                0f, 0f            // 左下角
            )

            val path = Path().apply {
                // radii holds an x,y radius pair per corner, clockwise from top-left, so only the
                // third pair rounds the bottom-right corner.
                addRoundRect(rect, radii, Path.Direction.CW)
            }

            // 绘制圆角矩形
            canvas.drawPath(path, paint)

            resultBitmap
        } catch (e: Exception) {
            Log.e(TAG, "创建右下角圆角 Bitmap 失败", e)
            null
        }
    }
}
