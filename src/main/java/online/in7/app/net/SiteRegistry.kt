/*
 * Stores this package's site settings in one private SharedPreferences file: the raw text of the
 * last saved AppConfig, the highest config version ever saved, a manual base URL, the last host
 * and the last refresh time. loadConfig parses the stored text again on every call, so a value
 * that no longer parses yields null. saveConfig reads the stored maximum before writing, which is
 * how the version only rises. Every write uses apply(), so it is queued to disk rather than
 * written synchronously.
 */
package online.in7.app.net

import android.content.Context

private const val PREFS = "site_registry"
private const val KEY_CONFIG = "app_config"
private const val KEY_MAX_VERSION = "max_version"
private const val KEY_REFRESH_AT = "last_refresh_at"
private const val KEY_MANUAL_BASE = "manual_base"
private const val KEY_LAST_HOST = "last_host"

/**
 * 域名注册表的本地持久化（SharedPreferences）。
 *
 * 两条独立的数据：
 *  - **配置（config）**：最近一次保存的 AppConfig 原文。
 *  - **已见最高版本（max_version）**：只升不降。
 */
object SiteRegistry {

    /**
     * Each accessor opens the same preferences file by name, so all methods here see one shared
     * store.
     */
    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 磁盘上最近一次保存的配置；没有/解析不了则 null。 */
    fun loadConfig(context: Context): AppConfig? =
        prefs(context).getString(KEY_CONFIG, null)?.let(AppConfigParser::parse)

    /** 落盘一份新配置并推进已见最高版本（只升不降）。 */
    fun saveConfig(context: Context, config: AppConfig) {
        // The raw config is always overwritten, but the version is not: with a stored maximum of
        // 7, saving version 5 keeps 7, so the loaded config can be older than maxSeenVersion.
        prefs(context).edit()
            .putString(KEY_CONFIG, config.raw)
            .putInt(KEY_MAX_VERSION, maxOf(config.version, maxSeenVersion(context)))
            .apply()
    }

    /** 已见过的最高版本号；0 表示从未保存过配置。 */
    fun maxSeenVersion(context: Context): Int =
        prefs(context).getInt(KEY_MAX_VERSION, 0)

    /** 出厂兜底域名池。 */
    fun factoryEntries(): List<AppConfigEntry> = listOf(
        AppConfigEntry("https://app.example/".trimEnd('/'), "domain", 10),
    )

    /** 用户手动设置的源；null 表示未手设。 */
    fun manualBase(context: Context): String? =
        prefs(context).getString(KEY_MANUAL_BASE, null)?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }

    /** 手动设源；传 null/空 清除。 */
    fun setManualBase(context: Context, baseUrl: String?) {
        val normalized = baseUrl?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }
        prefs(context).edit().apply {
            if (normalized == null) remove(KEY_MANUAL_BASE) else putString(KEY_MANUAL_BASE, normalized)
        }.apply()
    }

    /** 上次记录的 host；未记录或为空则 null。 */
    fun lastHost(context: Context): String? =
        prefs(context).getString(KEY_LAST_HOST, null)?.takeIf { it.isNotEmpty() }

    /**
     * Null or empty removes the key, which lastHost also reads as null; any other value is stored
     * as given, without trimming.
     */
    fun setLastHost(context: Context, host: String?) {
        prefs(context).edit().apply {
            if (host.isNullOrEmpty()) remove(KEY_LAST_HOST) else putString(KEY_LAST_HOST, host)
        }.apply()
    }

    /** 上次刷新的时间戳；0 表示从未记录。 */
    fun lastRefreshAt(context: Context): Long =
        prefs(context).getLong(KEY_REFRESH_AT, 0L)

    /**
     * Storing 0 cannot be told apart from never having recorded a refresh, because lastRefreshAt
     * defaults to 0.
     */
    fun setLastRefreshAt(context: Context, timestamp: Long) {
        prefs(context).edit().putLong(KEY_REFRESH_AT, timestamp).apply()
    }
}
