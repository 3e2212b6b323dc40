package com.allerix.moor.widget

import java.util.regex.Pattern

/**
 * 语言检测工具类
 * 用于检测文本语言，以便设置合适的字体大小
 */
object LanguageDetector {

    // 中文字符的 Unicode 范围
    // \u4E00-\u9FA5: 中日韩统一表意文字（CJK Unified Ideographs）
    // \u3400-\u4DBF: 中日韩统一表意文字扩展A
    private val ZH_CHAR_PATTERN = Pattern.compile("[\\u4E00-\\u9FA5\\u3400-\\u4DBF]")

    /**
     * 检测文本是否包含中文字符
     * @param text 要检测的文本
     * @return 如果包含中文字符返回 true，否则返回 false
     */
    fun containsChinese(text: String?): Boolean {
        if (text.isNullOrBlank()) {
            return false
        }
        // find() stops at the first character in range, so a single ideograph anywhere makes the
        // whole text count.
        return ZH_CHAR_PATTERN.matcher(text).find()
    }

    /**
     * 检测文本是否主要是中文
     * @param text 要检测的文本
     * @return 如果包含中文字符返回 true，否则返回 false
     */
    fun isMainlyChinese(text: String?): Boolean {
        // Gives the same answer as containsChinese; how much of the text is Chinese is never
        // weighed.
        return containsChinese(text)
    }
}
