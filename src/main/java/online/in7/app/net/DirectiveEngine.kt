/*
 * Turns an optional AppConfig and the running version name into one Applied result. evaluate
 * checks expiry first, then walks the directives in ascending priority order. It drops those whose
 * conditions fail in matches and dispatches the rest on action. Because the sort comes first, the
 * update, the maintenance entry and each feature key are filled by the lowest-numbered matching
 * directive. The object holds no state, and its only side effect is logging.
 */
package online.in7.app.net

import android.util.Log
import java.text.SimpleDateFormat
import java.util.LinkedHashMap
import java.util.Locale

/**
 * 指令引擎：按优先级应用已下发的指令。
 * - 本地 `when` 条件匹配：平台 android、appVersionBelow、appVersionAtLeast；
 *   未知条件键 / 非 android 平台的指令一律忽略
 * - update / maintenance 取优先级最高（priority 最小）的一条，feature 同键取高优先级的值
 * - 未知指令 type / 未知 when 键忽略，不影响已知指令
 * - expiresAt 已过则整份配置作废
 */
object DirectiveEngine {

    private const val TAG = "AppDirective"

    data class Notice(val id: String, val text: String, val level: String, val dismissible: Boolean)
    data class Update(
        val id: String,
        val minVersion: String,
        val versionCode: Int,
        val url: String,
        val sha256: String?,
        val size: Long,
        val notes: String?,
        val force: Boolean,
        val wifiOnly: Boolean,
    )
    data class Maintenance(val text: String, val until: String?)

    /** 应用结果：未出现的指令类型为“不生效” */
    data class Applied(
        val notices: List<Notice> = emptyList(),
        val update: Update? = null,
        val maintenance: Maintenance? = null,
        val logout: Boolean = false,
        val flags: Map<String, Boolean> = emptyMap(),
        val expired: Boolean = false,
    )

    /**
     * A null config yields an all-default Applied, so nothing is active. An expired config yields
     * only expired = true. For example, matching updates with priority 5 and priority 1 give the
     * priority 1 update.
     */
    fun evaluate(config: AppConfig?, versionName: String): Applied {
        if (config == null) return Applied()
        if (isExpired(config)) {
            Log.i(TAG, "配置已过期（expiresAt=${config.expiresAt}），忽略全部指令")
            return Applied(expired = true)
        }

        val notices = ArrayList<Notice>()
        val flags = LinkedHashMap<String, Boolean>()
        var update: Update? = null
        var maintenance: Maintenance? = null
        var logout = false

        // 按优先级升序处理：priority 越小越重要
        for (d in config.directives.sortedBy { it.priority }) {
            // Skipping here, before any slot is filled, lets a lower-priority directive of the
            // same action still take the update or maintenance slot.
            if (!matches(d, versionName)) continue
            when (d.action) {
                "notice" -> {
                    val text = d.payload.optString("text").trim()
                    // Blank notice text drops this directive only. Notices are never deduplicated,
                    // so every matching notice is kept in priority order.
                    if (text.isEmpty()) continue
                    // With a blank id, two notices with identical text get the same id.
                    val id = d.id.ifBlank { text.hashCode().toString() }
                    notices.add(
                        Notice(
                            id = id,
                            text = text,
                            level = d.payload.optString("level", "info"),
                            dismissible = d.payload.optBoolean("dismissible", true),
                        )
                    )
                }
                "feature" -> {
                    // 同类型取高优先级：高优先级先到，putIfAbsent 保留其值
                    val keys = d.payload.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val value = d.payload.opt(key)
                        // Only real JSON booleans count, so values such as "true" or 1 are
                        // skipped. The first directive to set a key wins.
                        if (value is Boolean) flags.putIfAbsent(key, value)
                    }
                }
                "update" -> {
                    if (update == null) {
                        val url = d.payload.optString("url").trim()
                        val minVersion = d.payload.optString("minVersion").trim()
                        // An incomplete update leaves the slot empty for later ones. For example,
                        // priority 1 with an empty url and a valid priority 2 gives the priority 2
                        // update.
                        if (url.isEmpty() || minVersion.isEmpty()) continue
                        update = Update(
                            id = d.id,
                            minVersion = minVersion,
                            versionCode = d.payload.optInt("versionCode", 0),
                            url = url,
                            sha256 = d.payload.optString("sha256").trim().ifBlank { null },
                            size = d.payload.optLong("size", 0L),
                            notes = d.payload.optString("notes").trim().ifBlank { null },
                            force = d.payload.optBoolean("force", false),
                            wifiOnly = d.payload.optBoolean("wifiOnly", true),
                        )
                    }
                }
                "maintenance" -> {
                    // The text falls back to a default, so the first matching maintenance
                    // directive always fills the slot.
                    if (maintenance == null) {
                        val text = d.payload.optString("text").trim()
                            .ifBlank { "服务器维护中，请稍后再试" }
                        maintenance = Maintenance(
                            text = text,
                            until = d.payload.optString("until").trim().ifBlank { null },
                        )
                    }
                }
                "logout" -> logout = true
                else -> Log.i(TAG, "忽略未知指令：${d.action}（${d.id}）")
            }
        }
        /**
         * flags is a LinkedHashMap, so keys keep the order in which they were first set.
         */
        return Applied(notices, update, maintenance, logout, flags, false)
    }

    /**
     * Every condition must pass, and an empty condition map matches. appVersionBelow passes only
     * when compareVersions returns a negative value, and appVersionAtLeast passes only when it
     * returns zero or a positive value.
     */
    private fun matches(d: AppDirective, versionName: String): Boolean {
        for ((key, value) in d.conditions) {
            when (key) {
                "platform" -> if (!value.equals("android", ignoreCase = true)) return false
                "appVersionBelow" ->
                    if (AppConfigParser.compareVersions(versionName, value) >= 0) return false
                "appVersionAtLeast" ->
                    if (AppConfigParser.compareVersions(versionName, value) < 0) return false
                else -> {
                    // 未知条件键：按不匹配处理，并留痕
                    Log.i(TAG, "忽略未知 when 条件：$key（${d.id}）")
                    // One unknown key rejects the whole directive, even if its other conditions
                    // pass.
                    return false
                }
            }
        }
        return true
    }

    private fun isExpired(config: AppConfig): Boolean {
        val expiresAt = config.expiresAt
        if (expiresAt.isBlank()) return false
        return try {
            // A new SimpleDateFormat is built on each call because instances are not thread-safe.
            // The pattern requires seconds and a zone offset such as Z or +08:00.
            val parsed = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(expiresAt)
            // A timestamp equal to the current time is still treated as valid.
            parsed != null && parsed.time < System.currentTimeMillis()
        } catch (e: Exception) {
            Log.w(TAG, "expiresAt 解析失败：$expiresAt")
            false // 解析失败不作废配置
        }
    }
}
