/*
 * Schedules the widget refresh through WorkManager as a single one-shot WidgetRefreshWorker run at
 * the next local midnight. It is enqueued as unique work, so each call to scheduleDailyRefresh
 * replaces the earlier pending run and restarts the countdown. Nothing in this object enqueues it
 * again after it runs. triggerRefreshNow runs the same worker at once as separate, non-unique
 * work, and isScheduled reports whether the unique midnight run is still waiting.
 */
package com.allerix.moor.widget

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * 小组件刷新调度器
 * 使用WorkManager实现定时刷新
 */
object WidgetRefreshScheduler {
    private const val TAG = "WidgetRefreshScheduler"
    /**
     * This tag is shared by both the midnight run and any immediate runs, unlike the unique work
     * name.
     */
    private const val WORK_TAG = "widget_refresh"
    
    /**
     * 启动定时刷新
     * 计算到第二天0点的延迟，在0点刷新数据
     */
    fun scheduleDailyRefresh(context: Context) {
        try {
            val workManager = WorkManager.getInstance(context)
            
            // 计算到第二天0点的延迟
            val delayMillis = getDelayToNextMidnight()
            
            // 创建工作约束（不需要网络）
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                .build()
            
            // 创建刷新任务（一次性任务，在第二天0点执行）
            val refreshWork = OneTimeWorkRequestBuilder<WidgetRefreshWorker>()
                .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .addTag(WORK_TAG)
                .build()
            
            // 替换现有的刷新任务
            workManager.enqueueUniqueWork(
                WidgetRefreshWorker.WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                refreshWork
            )
            
            // For example, a delay of 5,400,000 ms is logged as 1 hour and 30 minutes.
            Log.d(TAG, "定时刷新已启动，将在 ${delayMillis / (60 * 60 * 1000)}小时${(delayMillis % (60 * 60 * 1000)) / (60 * 1000)}分钟后（下一个0点）执行")
        } catch (e: Exception) {
            Log.e(TAG, "启动定时刷新失败", e)
        }
    }
    
    /**
     * 计算到第二天0点的延迟（毫秒）
     */
    private fun getDelayToNextMidnight(): Long {
        val calendar = Calendar.getInstance()
        val currentTime = calendar.timeInMillis
        
        // 设置为第二天0点
        calendar.add(Calendar.DAY_OF_MONTH, 1)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        
        val nextMidnight = calendar.timeInMillis
        val delay = nextMidnight - currentTime
        
        // 如果延迟不为正数（理论上不会发生），默认延迟一天
        if (delay <= 0) {
            // This is a fallback of one full day, used whenever the computed delay is not
            // positive.
            return TimeUnit.DAYS.toMillis(1)
        }
        
        return delay
    }
    
    /**
     * 取消定时刷新
     */
    fun cancelDailyRefresh(context: Context) {
        try {
            val workManager = WorkManager.getInstance(context)
            // Cancels only the unique midnight work; immediate runs from triggerRefreshNow are not
            // affected.
            workManager.cancelUniqueWork(WidgetRefreshWorker.WORK_NAME)
            Log.d(TAG, "定时刷新已取消")
        } catch (e: Exception) {
            Log.e(TAG, "取消定时刷新失败", e)
        }
    }
    
    /**
     * 手动触发刷新
     */
    fun triggerRefreshNow(context: Context) {
        try {
            val refreshWork = OneTimeWorkRequestBuilder<WidgetRefreshWorker>()
                .addTag(WORK_TAG)
                .build()
            
            // Plain enqueue, not unique work, so the pending midnight run stays in place and both
            // can run.
            WorkManager.getInstance(context).enqueue(refreshWork)
            Log.d(TAG, "手动触发刷新任务已加入队列")
        } catch (e: Exception) {
            Log.e(TAG, "手动触发刷新失败", e)
        }
    }
    
    /**
     * 检查定时刷新是否已启动
     */
    fun isScheduled(context: Context): Boolean {
        return try {
            val workManager = WorkManager.getInstance(context)
            val workInfos = workManager.getWorkInfosForUniqueWork(WidgetRefreshWorker.WORK_NAME)
            // get() blocks the calling thread until WorkManager answers.
            val workInfoList = workInfos.get()
            // Only the first WorkInfo is checked, and a run that is already RUNNING or finished
            // reports false.
            workInfoList.isNotEmpty() && workInfoList[0].state == WorkInfo.State.ENQUEUED
        } catch (e: Exception) {
            Log.e(TAG, "检查定时刷新状态失败", e)
            false
        }
    }
}
