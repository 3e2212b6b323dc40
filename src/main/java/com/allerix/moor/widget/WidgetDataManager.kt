/*
 * Keeps the widget's rotating queue of MindfulnessItem entries and its rotation state in the
 * "FlutterSharedPreferences" file, under keys with the "flutter." prefix, so the Flutter side and
 * the native widget read the same values. The queue is stored as one Gson JSON string. A refresh
 * moves the head of the queue to the tail. shouldRefreshToday checks the pinned flag and the last
 * rotation date and source, and refreshData does the rotation, records the time and source
 * "widget", and picks a new background image name. All writes use apply(), so they reach disk
 * asynchronously.
 */
package com.allerix.moor.widget

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Calendar

/**
 * 小组件数据管理器
 */
object WidgetDataManager {
    private const val TAG = "WidgetDataManager"
    
    // SharedPreferences 名称，与Flutter的SharedPreferences共享（Flutter使用"flutter."前缀）
    private const val PREFS_NAME = "FlutterSharedPreferences"
    
    // Flutter SharedPreferences的key前缀
    private const val FLUTTER_PREFIX = "flutter."
    
    // 数据存储键（使用Flutter前缀）
    private const val KEY_ITEMS = "mindfulness_items"
    /**
     * The rotation timestamp is stored as a decimal string, not a long, and getLastRotateDate
     * parses it back.
     */
    private const val KEY_LAST_ROTATE_DATE = "mindfulness_last_rotate_date"
    private const val KEY_LAST_ROTATE_SOURCE = "mindfulness_last_rotate_source"
    /**
     * Holds one of the eight names from generateRandomImageName.
     */
    private const val KEY_CURRENT_IMAGE_NAME = "mindfulness_current_image_name"
    private const val KEY_IS_PINNED = "mindfulness_is_pinned"
    
    private val gson = Gson()
    
    /**
     * 获取带Flutter前缀的key
     */
    private fun getFlutterKey(key: String): String {
        return "$FLUTTER_PREFIX$key"
    }
    
    /**
     * 获取SharedPreferences
     */
    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
    
    /**
     * 保存MindfulnessItem数组
     */
    fun saveItems(context: Context, items: List<MindfulnessItem>) {
        try {
            val prefs = getPrefs(context)
            val itemsJson = gson.toJson(items)
            // Replaces the whole stored list, so callers must pass the complete queue and not only
            // the changes.
            prefs.edit().putString(getFlutterKey(KEY_ITEMS), itemsJson).apply()
            Log.d(TAG, "保存MindfulnessItem数组成功，数量: ${items.size}")
        } catch (e: Exception) {
            Log.e(TAG, "保存MindfulnessItem数组失败", e)
        }
    }
    
    /**
     * 加载MindfulnessItem数组
     */
    fun loadItems(context: Context): List<MindfulnessItem> {
        // Never returns null: a missing key, a blank string, a JSON null or a parse exception all
        // give an empty list.
        return try {
            val prefs = getPrefs(context)
            val itemsJson = prefs.getString(getFlutterKey(KEY_ITEMS), null)
            if (itemsJson.isNullOrBlank()) {
                Log.d(TAG, "加载MindfulnessItem数组：数据为空")
                emptyList()
            } else {
                val type = object : TypeToken<List<MindfulnessItem>>() {}.type
                val items = gson.fromJson<List<MindfulnessItem>>(itemsJson, type) ?: emptyList()
                Log.d(TAG, "加载MindfulnessItem数组成功，数量: ${items.size}")
                items
            }
        } catch (e: Exception) {
            Log.e(TAG, "加载MindfulnessItem数组失败", e)
            emptyList()
        }
    }
    
    /**
     * 获取当前（队首）MindfulnessItem
     */
    fun getCurrentItem(context: Context): MindfulnessItem? {
        // The queue head is the item the widget shows; null only when the queue is empty or
        // unreadable.
        return loadItems(context).firstOrNull()
    }
    
    /**
     * 判断今天是否需要刷新数据
     * 已固定时不刷新；App今天已旋转过时也不刷新
     */
    fun shouldRefreshToday(context: Context): Boolean {
        // 如果已固定，永不刷新
        if (isPinned(context)) {
            Log.d(TAG, "当前数据已钉住，不需要刷新")
            return false
        }
        
        // 如果App今天已经旋转过，保持当前数据
        val lastRotateSource = getLastRotateSource(context)
        val lastRotateDate = getLastRotateDate(context)
        // Only a rotation recorded with source "app" can suppress the refresh. A "widget" rotation
        // earlier today still returns true here.
        if (lastRotateSource == "app" && lastRotateDate != null) {
            // Both times are truncated to local midnight in the default time zone and then
            // compared. For example, an app rotation at 09:30 today and a check at 23:59 both
            // become today 00:00, so the result is false. An app rotation yesterday at 23:59
            // becomes a different midnight, so the result is true.
            val now = Calendar.getInstance()
            now.set(Calendar.HOUR_OF_DAY, 0)
            now.set(Calendar.MINUTE, 0)
            now.set(Calendar.SECOND, 0)
            now.set(Calendar.MILLISECOND, 0)
            val nowTimestamp = now.timeInMillis
            
            val rotateDate = Calendar.getInstance()
            rotateDate.timeInMillis = lastRotateDate
            rotateDate.set(Calendar.HOUR_OF_DAY, 0)
            rotateDate.set(Calendar.MINUTE, 0)
            rotateDate.set(Calendar.SECOND, 0)
            rotateDate.set(Calendar.MILLISECOND, 0)
            
            if (nowTimestamp == rotateDate.timeInMillis) {
                Log.d(TAG, "App今天已旋转过，不需要刷新")
                return false
            }
        }
        
        Log.d(TAG, "需要刷新，lastRotateSource: $lastRotateSource, lastRotateDate: $lastRotateDate")
        return true
    }
    
    /**
     * 刷新数据：队首滚到队尾
     */
    fun refreshData(context: Context): MindfulnessItem? {
        if (isPinned(context)) {
            Log.d(TAG, "当前数据已钉住，跳过刷新")
            // A pinned queue is returned unchanged, and no date, source or image is written.
            return getCurrentItem(context)
        }
        
        val items = loadItems(context)
        // With zero or one item there is nothing to rotate, so the stored date and source are left
        // as they were.
        if (items.isEmpty() || items.size <= 1) {
            Log.w(TAG, "队列为空或只有一条数据，无法刷新")
            return getCurrentItem(context)
        }
        
        // 队首滚到队尾
        val first = items[0]
        // For example, [A, B, C] becomes [B, C, A], and B is returned as the new current item.
        val rotated = items.drop(1) + first
        
        // 保存新队列
        saveItems(context, rotated)
        
        // 记录最后旋转时间
        val currentTime = System.currentTimeMillis()
        saveLastRotateDate(context, currentTime)
        // Marking the source "widget" means a later shouldRefreshToday call still allows a refresh
        // on the same day.
        saveLastRotateSource(context, "widget")
        
        // 生成新的随机图片名称（8个中的一个）
        val newImageName = generateRandomImageName()
        // This writes the image name but not the "mindfulness_last_image_update_date" key. A
        // following updateImageIfDataChanged call therefore sees the rotation as newer and picks
        // another name.
        saveCurrentImageName(context, newImageName)
        
        val newCurrent = rotated[0]
        Log.d(TAG, "刷新数据成功: ${newCurrent.id}, 新图片: $newImageName")
        return newCurrent
    }
    
    /**
     * 获取固定状态
     */
    fun isPinned(context: Context): Boolean {
        val prefs = getPrefs(context)
        return prefs.getBoolean(getFlutterKey(KEY_IS_PINNED), false)
    }
    
    /**
     * 设置固定状态
     */
    fun savePinned(context: Context, pinned: Boolean) {
        val prefs = getPrefs(context)
        prefs.edit().putBoolean(getFlutterKey(KEY_IS_PINNED), pinned).apply()
        Log.d(TAG, "保存钉住状态: $pinned")
    }
    
    /**
     * 获取最后旋转日期（返回 null 如果未设置）
     * 日期以字符串形式保存，读取后转换为Long
     */
    fun getLastRotateDate(context: Context): Long? {
        val prefs = getPrefs(context)
        val stringValue = prefs.getString(getFlutterKey(KEY_LAST_ROTATE_DATE), null)
        // A missing key or a value that is not a number both give null.
        return stringValue?.toLongOrNull()
    }
    
    /**
     * 设置最后旋转日期（保存为字符串）
     */
    fun saveLastRotateDate(context: Context, timestamp: Long) {
        val prefs = getPrefs(context)
        prefs.edit().putString(getFlutterKey(KEY_LAST_ROTATE_DATE), timestamp.toString()).apply()
        Log.d(TAG, "保存最后旋转时间: $timestamp")
    }
    
    /**
     * 获取上次旋转来源 (app/widget)
     */
    fun getLastRotateSource(context: Context): String? {
        val prefs = getPrefs(context)
        return prefs.getString(getFlutterKey(KEY_LAST_ROTATE_SOURCE), null)
    }
    
    /**
     * 设置上次旋转来源
     */
    fun saveLastRotateSource(context: Context, source: String) {
        val prefs = getPrefs(context)
        prefs.edit().putString(getFlutterKey(KEY_LAST_ROTATE_SOURCE), source).apply()
        Log.d(TAG, "保存最后旋转来源: $source")
    }
    
    /**
     * 获取当前使用的图片名称
     */
    fun getCurrentImageName(context: Context): String {
        val prefs = getPrefs(context)
        val imageName = prefs.getString(getFlutterKey(KEY_CURRENT_IMAGE_NAME), null)
        
        // 如果没有保存过图片名称，生成一个新的
        if (imageName.isNullOrBlank()) {
            // The first read creates and stores a name, so later reads return the same image until
            // a refresh or update replaces it.
            val newImageName = generateRandomImageName()
            saveCurrentImageName(context, newImageName)
            return newImageName
        }
        
        return imageName
    }
    
    /**
     * 检测数据是否更新，如果更新则更新图片
     */
    fun updateImageIfDataChanged(context: Context) {
        // 获取最后更新时间
        val lastRotateDate = getLastRotateDate(context)
        
        if (lastRotateDate == null) {
            return
        }
        
        val prefs = getPrefs(context)
        // This key exists only here as a literal, not among the constants. It defaults to 0L, so
        // the first call after any recorded rotation always picks a new image.
        val lastImageUpdateDate = prefs.getLong(getFlutterKey("mindfulness_last_image_update_date"), 0L)
        
        // 如果数据被回旋，更新图片
        if (lastRotateDate > lastImageUpdateDate) {
            val newImageName = generateRandomImageName()
            saveCurrentImageName(context, newImageName)
            prefs.edit().putLong(getFlutterKey("mindfulness_last_image_update_date"), lastRotateDate).apply()
            Log.d(TAG, "检测到数据更新，更新图片: $newImageName")
        }
    }
    
    /**
     * 生成随机图片名称（从8个中随机选择）
     */
    private fun generateRandomImageName(): String {
        val imageNames = listOf(
            "mind_widget_01",
            "mind_widget_02",
            "mind_widget_03",
            "mind_widget_04",
            "mind_widget_05",
            "mind_widget_06",
            "mind_widget_07",
            "mind_widget_08"
        )
        // The choice is uniform and independent of the current name, so the same image can be
        // picked twice in a row.
        return imageNames.random()
    }
    
    /**
     * 保存当前使用的图片名称
     */
    fun saveCurrentImageName(context: Context, imageName: String) {
        val prefs = getPrefs(context)
        prefs.edit().putString(getFlutterKey(KEY_CURRENT_IMAGE_NAME), imageName).apply()
        Log.d(TAG, "保存当前图片名称: $imageName")
    }
    
    /**
     * 清空所有数据
     */
    fun clearAllData(context: Context) {
        val prefs = getPrefs(context)
        // Only these four keys are removed. The current image name and the image update date
        // remain.
        prefs.edit()
            .remove(getFlutterKey(KEY_ITEMS))
            .remove(getFlutterKey(KEY_LAST_ROTATE_DATE))
            .remove(getFlutterKey(KEY_LAST_ROTATE_SOURCE))
            .remove(getFlutterKey(KEY_IS_PINNED))
            .apply()
        Log.d(TAG, "清空所有数据")
    }
}
