package com.allerix.moor.widget

/**
 * 正念一刻数据项
 */
data class MindfulnessItem(
    val id: String,
    val content: String,
    val isRead: Boolean = false
)
