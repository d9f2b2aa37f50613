/*
 * Data model for a parsed app_config document, plus a JSONObject helper that reads string arrays.
 */
package online.in7.app.net

import org.json.JSONObject

/**
 * app_config 解析模型。
 */
data class AppConfig(
    val schema: Int,
    val version: Int,
    val issuedAt: String,
    val expiresAt: String,
    val entries: List<AppConfigEntry>,
    val sources: List<String>,
    val directives: List<AppDirective>,
    val signature: String?,
    /** 解析前的原文。 */
    val raw: String,
)

/** 取字符串数组，缺失时给空列表，空字符串跳过。 */
fun JSONObject.arrayOfStrings(name: String): List<String> {
    val arr = optJSONArray(name) ?: return emptyList()
    /**
     * Elements that come back empty are dropped, so positions in the result need not match the
     * JSON array.
     */
    return (0 until arr.length()).mapNotNull { arr.optString(it, "").ifEmpty { null } }
}
