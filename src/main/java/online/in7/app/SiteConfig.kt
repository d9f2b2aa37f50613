/*
 * Holds the site entry URL and the set of hosts treated as in-site, both replaceable at runtime.
 * applyResolved replaces the resolved entry and the extra hosts; baseUrl, homeUrl and allowedHosts
 * read them on every access and fall back to the factory entry until then. Both fields are
 * volatile, so a write on one thread is seen by readers on others. It also holds fixed client
 * identification values.
 */
package online.in7.app

import android.net.Uri
import online.in7.app.net.AppConfigEntry

/**
 * 站点相关常量。
 */
object SiteConfig {
    // 出厂默认入口，调度成功前使用。
    private val factoryBase = "https://forum-site.example/".trimEnd('/')

    /** 调度成功后的入口；null 时用出厂入口。 */
    @Volatile
    private var resolvedBase: String? = null

    /** 当前入口。null 时落回 [factoryBase]。 */
    val baseUrl: String get() = resolvedBase ?: factoryBase

    /** 初始加载 URL：站点入口。 */
    val homeUrl: String get() = "$baseUrl/"

    /**
     * 永远放行的站点主机（小写）。
     */
    private val ALWAYS_ALLOWED_HOSTS = setOf(
        "forum-site.example", "www.forum-site.example",
    )

    /** 调度里得到的额外站内主机；每次调度都会整体覆写。 */
    @Volatile
    private var resolvedHosts: Set<String> = emptySet()

    /** 当前放行的站点主机：固定主机、出厂入口主机与调度得到的主机的并集。 */
    val allowedHosts: Set<String>
        get() = buildSet {
            addAll(ALWAYS_ALLOWED_HOSTS)
            // The factory entry host stays allowed even after a different base has been resolved.
            hostOf(factoryBase)?.let(::add)
            addAll(resolvedHosts)
        }

    /**
     * 调度成功后刷新内存态：默认入口 + 允许放行的主机。
     * resolvedHosts 每次整体覆写。
     */
    fun applyResolved(baseUrl: String, entries: Collection<AppConfigEntry>) {
        val hosts = mutableSetOf<String>()
        // Only https entries contribute hosts: an http entry is dropped, and so is an entry whose
        // host is null or blank.
        hosts.addAll(
            entries.asSequence()
                .map { it.url }
                .filter { it.startsWith("https://", ignoreCase = true) }
                .mapNotNull(::hostOf)
                .toList()
        )
        // The new base host is always added, so the resolved entry itself counts as in-site.
        hostOf(baseUrl)?.let(hosts::add)
        resolvedHosts = hosts.toSet()
        resolvedBase = baseUrl.trimEnd('/')
    }

    /**
     * Returns null when parsing throws, the URL has no host or the host is blank; otherwise it
     * returns the host in lowercase.
     */
    private fun hostOf(url: String): String? =
        runCatching { Uri.parse(url).host }.getOrNull()?.lowercase().takeUnless { it.isNullOrBlank() }

    /** host（null 安全）是否当前放行的站点主机（与 [allowedHosts] 同源）。 */
    fun isSiteHost(host: String?): Boolean =
        host != null && host.isNotBlank() && allowedHosts.contains(host.lowercase())

    /** User-Agent 后缀。 */
    val UA_SUFFIX = "HiForumsApp/1.0.1 (Android)"

    /** 客户端标识。 */
    const val CLIENT_TYPE = "App_Web"

    /** 支持的功能，按逗号拼成一个头。 */
    val CLIENT_FEATURES = listOf("play_video", "share_link")

    /** 客户端标识请求头。 */
    val CLIENT_HEADERS = mapOf(
        "X-Client-Type" to CLIENT_TYPE,
        "X-Client-Features" to CLIENT_FEATURES.joinToString(","),
    )
}
