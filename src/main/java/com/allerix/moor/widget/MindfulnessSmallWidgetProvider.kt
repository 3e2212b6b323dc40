/*
 * Renders the small home-screen widget from the same WidgetDataManager item and pin state as the
 * large provider, using widget_layout_small. Unlike the large version, it sets only the pin icon,
 * the text and its size, and the click intent: it does no text measurement, sets no picture, and
 * does not react to resizes. Each broadcast rebuilds the whole RemoteViews through
 * updateAppWidget, and a missing item sends it down the default-text path. The daily refresh is
 * shared with MindfulnessBigWidgetProvider: it is scheduled when the first small widget is enabled
 * and cancelled only once neither provider has widgets.
 */
package com.allerix.moor.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import android.util.TypedValue
import android.widget.RemoteViews

import com.allerix.moor.MainActivity
import com.allerix.moor.R

/**
 * 正念一刻小尺寸桌面小组件提供者
 */
class MindfulnessSmallWidgetProvider : AppWidgetProvider() {

    private val TAG = "MindfulnessSmallWidget"

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "onUpdate: ${appWidgetIds.size} widgets")
        // 更新所有小组件
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class dispatches the standard widget broadcasts to the callbacks in this class;
        // the when block then also handles ACTION_APPWIDGET_UPDATE directly.
        super.onReceive(context, intent)
        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                // The ids extra may be absent from an update broadcast, in which case nothing is
                // redrawn.
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                if (appWidgetIds != null) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    for (appWidgetId in appWidgetIds) {
                        updateAppWidget(context, appWidgetManager, appWidgetId)
                    }
                }
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        Log.d(TAG, "onDeleted: ${appWidgetIds.size} widgets")
    }

    /**
     * The refresh schedule is shared with the large provider, so this may run while large widgets
     * already exist.
     */
    override fun onEnabled(context: Context) {
        Log.d(TAG, "onEnabled: Widget enabled")
        // 当第一个小组件被添加时，设置定时刷新
        WidgetRefreshScheduler.scheduleDailyRefresh(context)
    }

    /**
     * Removing the last small widget does not stop refreshes while large widgets remain; the
     * decision is made by counting both providers.
     */
    override fun onDisabled(context: Context) {
        Log.d(TAG, "onDisabled: Widget disabled")
        // 当最后一个小组件被删除时，取消定时刷新
        checkAndCancelRefreshIfNoWidgets(context)
    }

    /**
     * 更新单个小组件
     */
    private fun updateAppWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        // 获取当前数据和置顶状态
        val currentItem = WidgetDataManager.getCurrentItem(context)
        val isPinned = WidgetDataManager.isPinned(context)

        // 如果没有数据，使用默认值
        if (currentItem == null) {
            Log.w(TAG, "当前数据为空，使用默认数据")
            updateWidgetWithDefaultData(context, appWidgetManager, appWidgetId)
            return
        }

        // 检查数据是否变化，如果变化则更新图片
        WidgetDataManager.updateImageIfDataChanged(context)

        // 创建 RemoteViews
        val views = RemoteViews(context.packageName, R.layout.widget_layout_small)

        // 根据置顶状态设置图标
        if (isPinned) {
            views.setImageViewResource(R.id.widget_pin_icon, R.drawable.ic_pin_on)
        } else {
            views.setImageViewResource(R.id.widget_pin_icon, R.drawable.ic_pin_off)
        }

        // 设置文本内容并根据语言动态调整字体大小
        views.setTextViewText(R.id.widget_content, currentItem.content)
        val isMainlyChinese = LanguageDetector.isMainlyChinese(currentItem.content)
        // A single character in the CJK ranges makes the text 14sp, and otherwise it is 10sp,
        // which is 6sp below the large widget's sizes in both cases.
        val textSizeSp = if (isMainlyChinese) 14f else 10f
        views.setTextViewTextSize(R.id.widget_content, TypedValue.COMPLEX_UNIT_SP, textSizeSp)

        // 设置点击事件 - 打开应用
        val intent = Intent(context, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // On API 31 and above WidgetCompat adds FLAG_IMMUTABLE; below that only
        // FLAG_UPDATE_CURRENT is passed.
        val flags = WidgetCompat.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)
        // Request code 0 and an identical intent match the large provider's, so both widgets share
        // and refresh the same PendingIntent.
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
     * 使用默认数据更新小组件
     */
    private fun updateWidgetWithDefaultData(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        val views = RemoteViews(context.packageName, R.layout.widget_layout_small)
        val defaultText = context.getString(R.string.mindfulness_default_text)
        views.setTextViewText(R.id.widget_content, defaultText)
        val isMainlyChinese = LanguageDetector.isMainlyChinese(defaultText)
        val textSizeSp = if (isMainlyChinese) 14f else 10f
        views.setTextViewTextSize(R.id.widget_content, TypedValue.COMPLEX_UNIT_SP, textSizeSp)
        // The pin icon is hidden only here; the normal path depends on the layout's visibility
        // because each update starts from a new RemoteViews.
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

        val smallWidgetIds = appWidgetManager.getAppWidgetIds(smallWidgetComponent)
        val bigWidgetIds = appWidgetManager.getAppWidgetIds(bigWidgetComponent)

        // 如果两个 Provider 都没有 widget ID，说明所有 widget 都已删除
        if (smallWidgetIds.isEmpty() && bigWidgetIds.isEmpty()) {
            WidgetRefreshScheduler.cancelDailyRefresh(context)
            Log.d(TAG, "所有 widget 已删除，取消定时刷新")
        }
    }
}
