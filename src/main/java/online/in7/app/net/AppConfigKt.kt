@file:JvmName("AppConfigKt")

package online.in7.app.net

import org.json.JSONObject

/** 取字符串数组，缺失时给空列表，空字符串跳过。 */
fun JSONObject.arrayOfStrings(name: String): List<String> {
    val arr = optJSONArray(name) ?: return emptyList()
    return (0 until arr.length()).mapNotNull { arr.optString(it, "").ifEmpty { null } }
}
