package com.allerix.moor.widget

/**
 * 小组件数据模型
 */
data class WidgetData(
    val contentId: String,
    val content: String,
    val iconUrl: String,

    // 是否已固定（免刷新）
    val isPinned: Boolean
) {
    /**
     * 是否包含图标
     */
    val hasIcon: Boolean
        get() = iconUrl.isNotBlank()
}
