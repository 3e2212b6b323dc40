/*
 * A WorkManager coroutine worker that asks WidgetDataManager whether today's refresh is due,
 * refreshes the data, and sends update broadcasts to the small and big mindfulness widget
 * providers that have placed instances. Each exit path tries to schedule the next daily run
 * through WidgetRefreshScheduler, so each run is meant to schedule the one after it. Exceptions
 * are logged and end in a retry.
 */
package com.allerix.moor.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 小组件刷新 Worker
 * 用于每天定时刷新
 */
class WidgetRefreshWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    
    companion object {
        private const val TAG = "WidgetRefreshWorker"
        const val WORK_NAME = "moor_widget_daily_refresh"
    }
    
    /**
     * The whole body runs on Dispatchers.IO, and the value of the try/catch expression is the
     * Result this worker returns.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        return@withContext try {
            Log.d(TAG, "WorkManager 触发小组件刷新")
            
            // 检查是否需要刷新
            if (!WidgetDataManager.shouldRefreshToday(applicationContext)) {
                Log.d(TAG, "不需要刷新（已钉住或今天已刷新）")
                // 重新调度
                WidgetRefreshScheduler.scheduleDailyRefresh(applicationContext)
                // The next run is scheduled before returning here as well; without it, skipping
                // one day would end the daily chain.
                return@withContext Result.success()
            }
            
            // 执行刷新
            val item = WidgetDataManager.refreshData(applicationContext)
            
            // A null item, which the log below reports as an empty queue, skips the widget updates
            // but still reschedules and returns success, not retry.
            if (item != null) {
                // 更新小组件
                val appWidgetManager = AppWidgetManager.getInstance(applicationContext)
                
                // 更新心桥小组件
                val mindfulnessSmallComponent = ComponentName(applicationContext, MindfulnessSmallWidgetProvider::class.java)
                val smallWidgetIds = appWidgetManager.getAppWidgetIds(mindfulnessSmallComponent)
                // The broadcast is sent only when instances exist. The explicit intent targets the
                // provider class and carries their ids as ACTION_APPWIDGET_UPDATE extras.
                if (smallWidgetIds.isNotEmpty()) {
                    val smallIntent =
                        Intent(applicationContext, MindfulnessSmallWidgetProvider::class.java).apply {
                            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, smallWidgetIds)
                        }
                    applicationContext.sendBroadcast(smallIntent)
                }
                
                // 更新心桥大卡片
                val mindfulnessBigComponent = ComponentName(applicationContext, MindfulnessBigWidgetProvider::class.java)
                val bigWidgetIds = appWidgetManager.getAppWidgetIds(mindfulnessBigComponent)
                if (bigWidgetIds.isNotEmpty()) {
                    val bigIntent =
                        Intent(applicationContext, MindfulnessBigWidgetProvider::class.java).apply {
                            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, bigWidgetIds)
                        }
                    applicationContext.sendBroadcast(bigIntent)
                }
                
                Log.d(TAG, "小组件刷新成功: ${item.id}")
            } else {
                Log.w(TAG, "队列为空，无法刷新")
            }
            
            // 重新调度下次刷新
            WidgetRefreshScheduler.scheduleDailyRefresh(applicationContext)
            
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "小组件刷新失败", e)
            // 失败时也重新调度
            try {
                WidgetRefreshScheduler.scheduleDailyRefresh(applicationContext)
            } catch (schedulerError: Exception) {
                Log.e(TAG, "重新调度失败", schedulerError)
            }
            // The inner try catches a scheduler failure, so that failure cannot escape and replace
            // this retry result.
            Result.retry()
        }
    }
}
