package online.in7.app.net

import org.json.JSONObject

/** 配置下发的一条指令：[action] 为 JSON 的 type，[conditions] 为 when 对象（值都转成字符串）。 */
data class AppDirective(
    val id: String,
    val action: String,
    val priority: Int,
    val conditions: Map<String, String>,
    val payload: JSONObject,
)
