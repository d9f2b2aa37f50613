/*
 * Picks a reachable server base URL at startup and keeps a signed remote config current, all
 * through blocking HTTP calls. resolve reads the network state from NetworkStatus, first probes
 * the remembered entry, and only then fetches a config and probes the merged candidate list under
 * a time budget. refreshAsync, refreshIfStale and refreshNow reuse the same fetch and compare
 * steps but never touch the entry in use. All persistent state (last-good config, highest version
 * seen, manual base, last refresh time) goes through SiteRegistry, and every connection is built
 * by open, which bounds its timeout by a deadline.
 */
package online.in7.app.net

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL

/**
 * 启动期选址。串行、有限超时，整个 resolve() 是阻塞式的，必须在工作线程调用。
 *
 * 流程：
 *  1  无网络 → Offline
 *  2  本地上次用过的入口通 → 直接用
 *  3  有网络但入口不通 → 拉远端配置 → 校验签名/版本 → 存 last-good → 逐个探测
 *  4  新配置拉取失败 → 用 last-good / 出厂清单兜底
 *  5  全部不通 → 由 NetworkStatus 区分「无互联网」（疑似门户认证）与普通不可达
 */
object BootstrapResolver {

    private const val TAG = "SiteBootstrap"

    /**
     * Upper bound for each probe; open lowers it further when the budget deadline is closer.
     */
    private const val PROBE_TIMEOUT_MS = 3000
    private const val REQUEST_TIMEOUT_MS = 3000

    /** 单次启动所有入口切换的总预算。 */
    private const val SWITCH_BUDGET_MS = 15_000L
    /** 拉取远端配置的预算，含多源串行回退。 */
    private const val CONFIG_BUDGET_MS = 8_000L

    /** 配置刷新间隔：6 小时。 */
    private const val REFRESH_INTERVAL_MS = 6L * 60 * 60 * 1000

    /**
     * Ready.switched is true whenever the chosen URL differs from the remembered one, including
     * when there was no remembered one.
     */
    sealed interface Result {
        /** 可用入口 [baseUrl]；[entries] 为排好序的候选入口清单。 */
        data class Ready(val baseUrl: String, val entries: List<AppConfigEntry>, val config: AppConfig?, val switched: Boolean) : Result

        /** 本机无网络，或网络未通过系统校验（[captivePortal]）。 */
        data class Offline(val captivePortal: Boolean) : Result

        /** 网络正常，但所有候选入口都不通。 */
        data object Unreachable : Result
    }

    /** 远端配置的默认来源；设了 JVM 属性 in7.config.sources（逗号分隔）时整体换成它。 */
    private val DEFAULT_SOURCES: List<String>
        get() = System.getProperty("in7.config.sources")?.split(',')?.filter { it.isNotBlank() } ?: listOf(
        "https://config.example/api/app/config",
        "http://203.0.113.2:8080/app-config.json",
    )

    /**
     * 仅这些主机可明文(HTTP)访问：源站 IP(直连兜底)与本地调试回环地址。
     * 其余一律 HTTPS。
     */
    private val CLEARTEXT_HOSTS = setOf(
        "203.0.113.1", "203.0.113.2", "10.0.2.2", "localhost", "127.0.0.1",
    )

    /** 该 URL 是否为允许的交付协议(仅 https；或白名单内的 http)。 */
    private fun isDeliveryUrl(url: String): Boolean {
        // Parsing is wrapped so a malformed string is rejected instead of throwing; a URI without
        // a host is rejected as well.
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        val host = uri.host?.lowercase() ?: return false
        return when (uri.scheme?.lowercase()) {
            "https" -> true
            "http" -> host in CLEARTEXT_HOSTS
            else -> false
        }
    }

    /** 配置源协议：仅 https(白名单内的源站明文 IP 放行供引导)。 */
    private fun isConfigSource(url: String): Boolean = isDeliveryUrl(url)

    /** 阻塞式选址。调用方负责放到线程池。 */
    fun resolve(context: Context): Result {
        // Only NoNetwork returns early; NoInternet still probes, and the captive-portal verdict is
        // given only after every candidate has failed.
        val netState = NetworkStatus.state(context)
        if (netState == NetworkStatus.State.NoNetwork) {
            Log.i(TAG, "本机无网络，跳过服务器探测")
            return Result.Offline(captivePortal = false)
        }

        val last = SiteRegistry.loadConfig(context)
        // Highest config version ever accepted; fetchConfig rejects anything lower, so a stale
        // replay cannot downgrade the config.
        val maxSeen = SiteRegistry.maxSeenVersion(context)
        val cached = preferredBase(context, last)

        // ── 第一跳：本地记住的入口直接试，通了就立刻进，不等新配置 ──
        if (cached != null && probe(cached, PROBE_TIMEOUT_MS)) {
            Log.i(TAG, "使用本地入口 $cached（配置 v${last?.version ?: 0}）")
            // last is passed as both primary and last; the identity check in candidates keeps its
            // entries from being added twice.
            return Result.Ready(cached, candidates(context, last, last), last, switched = false)
        }

        // ── 第二跳：拉远端配置，校验后存 last-good ──
        val fetched = fetchConfig(context, last, maxSeen, SystemClock.elapsedRealtime() + CONFIG_BUDGET_MS)
        // 取得到、且版本/内容与 last-good 不同 → 真变化；同版本重放不算
        val changed = fetched != null && !sameConfig(fetched, last)
        // A first fetch with no saved config counts as changed, because sameConfig returns false
        // when either side is null.
        if (changed) {
            // 新配置在切换探测之前就存下
            SiteRegistry.saveConfig(context, fetched)
            Log.i(TAG, "配置有变化：v${last?.version ?: 0} → v${fetched.version}，按新清单切换")
        } else if (fetched != null) {
            // 远端版本 == last-good，仍按既有清单探测
            Log.i(TAG, "配置无变化（v${fetched.version}），准备按既有清单切换入口")
        } else {
            Log.w(TAG, "取不到配置，只能用本地清单/出厂入口")
        }

        val effectiveConfig = if (changed) fetched else last

        // ── 第三跳：按优先级逐个探测候选入口，第一个通的定住 ──
        val ordered = candidates(context, effectiveConfig, last)
        if (ordered.isEmpty()) {
            Log.w(TAG, "没有任何可用候选入口")
            return Result.Unreachable
        }

        // The switch budget starts only after the config fetch, and it is checked only before each
        // probe, so a probe begun just before the deadline still runs to its own timeout.
        val budgetDeadline = SystemClock.elapsedRealtime() + SWITCH_BUDGET_MS
        var winner: AppConfigEntry? = null
        for (entry in ordered) {
            if (SystemClock.elapsedRealtime() >= budgetDeadline) break
            if (probe(entry.url, PROBE_TIMEOUT_MS)) {
                winner = entry
                break
            }
        }
        if (winner != null) {
            Log.i(TAG, "切换到 ${winner.url}（switched=${winner.url != cached}）")
            // The winner can equal cached if it failed the first probe but answered in the loop;
            // switched is then false.
            return Result.Ready(winner.url, ordered, effectiveConfig, switched = winner.url != cached)
        }

        // ── 全部不通 ──
        return if (netState == NetworkStatus.State.NoInternet) {
            Log.w(TAG, "全部入口不通，且网络未通过系统校验（疑似门户认证）")
            Result.Offline(captivePortal = true)
        } else {
            Log.w(TAG, "全部入口不通（网络正常）")
            Result.Unreachable
        }
    }

    /** 后台静默刷新配置，供下次启动用，不影响本次。 */
    fun refreshAsync(context: Context) {
        Thread {
            // The timestamp is written before fetching, so a failed fetch still defers the next
            // refreshIfStale by the full interval.
            SiteRegistry.setLastRefreshAt(context, System.currentTimeMillis())
            val last = SiteRegistry.loadConfig(context)
            // A null result ends the thread without writing anything.
            val fetched = fetchConfig(context, last, SiteRegistry.maxSeenVersion(context), SystemClock.elapsedRealtime() + CONFIG_BUDGET_MS)
                ?: return@Thread
            if (!sameConfig(fetched, last)) {
                SiteRegistry.saveConfig(context, fetched)
                Log.i(TAG, "后台刷新配置：v${last?.version ?: 0} → v${fetched.version}（下次启动生效）")
            }
        }.start()
    }

    /** 距上次刷新超过 [REFRESH_INTERVAL_MS] 才动网络。 */
    fun refreshIfStale(context: Context) {
        // A wall-clock age; if the clock is set backwards the age is negative and the refresh is
        // skipped.
        val age = System.currentTimeMillis() - SiteRegistry.lastRefreshAt(context)
        if (age < REFRESH_INTERVAL_MS) return
        refreshAsync(context)
    }

    /**
     * 同步强刷一次配置并返回最新值（阻塞式，调用方放后台线程）。
     * 只拉取+校验+存 last-good；**不动当前在用的入口**。
     */
    fun refreshNow(context: Context): AppConfig? {
        SiteRegistry.setLastRefreshAt(context, System.currentTimeMillis())
        val last = SiteRegistry.loadConfig(context)
        val fetched = fetchConfig(
            context, last, SiteRegistry.maxSeenVersion(context),
            SystemClock.elapsedRealtime() + CONFIG_BUDGET_MS,
        ) ?: return last
        if (!sameConfig(fetched, last)) {
            SiteRegistry.saveConfig(context, fetched)
        }
        return fetched
    }

    // ─── 内部 ──────────────────────────────────────────────────────────────

    /** 优先用的本地入口：手动填写 > 上次配置里第一个交付入口 > 出厂清单第一个交付入口。 */
    private fun preferredBase(context: Context, last: AppConfig?): String? {
        // A manual base that fails the protocol check is ignored, and the search falls through to
        // the saved config.
        SiteRegistry.manualBase(context)?.takeIf { isDeliveryUrl(it) }?.let { return it }
        last?.entries?.firstOrNull { isDeliveryUrl(it.url) }?.let { return it.url }
        return SiteRegistry.factoryEntries().firstOrNull { isDeliveryUrl(it.url) }?.url
    }

    /** 候选入口：手动 → 刚拉到的配置 → last-good → 出厂清单；只留交付协议，按 url 去重，按 priority 排序。 */
    private fun candidates(context: Context, primary: AppConfig?, last: AppConfig?): List<AppConfigEntry> {
        val raw = buildList {
            // The manual entry gets priority 0, and sortedBy is stable, so it stays ahead of any
            // other priority-0 entry.
            SiteRegistry.manualBase(context)?.let { add(AppConfigEntry(it, "manual", 0)) }
            primary?.entries?.let { addAll(it) }
            if (last != null && last !== primary) addAll(last.entries)
            addAll(SiteRegistry.factoryEntries())
        }
        // distinctBy keeps the first occurrence, so a URL listed in several sources keeps the
        // priority from the earliest one: primary X at 5 beats factory X at 1, and the result
        // sorts with 5.
        return raw
            .filter { isDeliveryUrl(it.url) }            // 全是交付协议：远端清单也挡明文
            .distinctBy { it.url }
            .sortedBy { it.priority }
    }

    /** 两份配置内容是否完全一致(同版本 + 同来源 + 同入口列表 + 同指令)。 */
    private fun sameConfig(a: AppConfig?, b: AppConfig?): Boolean {
        if (a == null || b == null) return false
        if (a.version != b.version) return false
        if (a.sources != b.sources) return false
        if (a.entries.size != b.entries.size) return false
        // The comparison is by position, so the same entries in a different order count as a
        // change; only url, kind and priority are compared.
        if (a.entries.zip(b.entries).any { (x, y) -> x.url != y.url || x.kind != y.kind || x.priority != y.priority }) return false
        // Directives match when their ids match in the same order; other directive fields are not
        // compared.
        return a.directives.map { it.id } == b.directives.map { it.id }
    }

    /** 远端配置源：last-good 自带的 sources + 出厂默认，去重、剔除不允许的协议。 */
    private fun configSources(last: AppConfig?): List<String> =
        buildList {
            // Sources from the saved config come before the defaults, so they are tried first;
            // trimming before distinct merges entries that differ only by whitespace.
            last?.sources?.let { addAll(it) }
            addAll(DEFAULT_SOURCES)
        }.map { it.trim() }.filter { isConfigSource(it) }.distinct()

    /**
     * 拉取并校验远端配置：解析 → 验签 → 版本不得回退。多源串行回退，边界绝不抛。
     * 成功即返回；全败返回 null（调用方用 last-good/出厂清单兜底）。
     */
    private fun fetchConfig(context: Context, last: AppConfig?, maxVersion: Int, deadline: Long): AppConfig? {
        // One deadline covers all sources, so a slow first source leaves less time for the rest.
        for (source in configSources(last)) {
            if (SystemClock.elapsedRealtime() >= deadline) break
            val raw = httpGet(source, deadline) ?: continue
            val cfg = AppConfigParser.parse(raw)
            if (cfg == null) { Log.w(TAG, "配置结构不认识：$source"); continue }
            if (!AppConfigCrypto.verify(raw)) { Log.w(TAG, "配置验签失败：$source"); continue }
            // Equal versions pass: with maxVersion 7, v7 is accepted and v6 is skipped, moving on
            // to the next source.
            if (cfg.version < maxVersion) {
                Log.w(TAG, "配置版本回退，忽略：$source v${cfg.version} < $maxVersion")
                continue
            }
            return cfg
        }
        return null
    }

    /** 轻量 HTTP GET，返回响应体文本；任何异常返回 null。受 [deadline] 总预算约束。 */
    private fun httpGet(url: String, deadline: Long): String? {
        val conn = open(url, deadline) ?: return null
        return try {
            // This return inside try still runs the finally block, so the connection is
            // disconnected on every path.
            if (conn.responseCode !in 200..299) return null
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    /** 探测入口根路径是否可达（2xx/3xx）。 */
    private fun probe(baseUrl: String, timeoutMs: Int): Boolean {
        val conn = open("$baseUrl/", deadline = SystemClock.elapsedRealtime() + timeoutMs) ?: return false
        return try {
            // 3xx counts as reachable; since HttpURLConnection does not follow redirects that
            // change protocol, such a redirect surfaces here as a 3xx.
            conn.responseCode in 200..399
        } catch (_: Exception) {
            false
        } finally {
            conn.disconnect()
        }
    }

    /** 构造连接。超时取「单次上限」与「距总预算剩余」的较小值，把整趟切换控在预算内。 */
    private fun open(url: String, deadline: Long): HttpURLConnection? = try {
        // The floor of 1 keeps the timeout nonzero, because 0 would mean wait indefinitely; a
        // passed deadline yields a 1 ms timeout.
        val remaining = (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(1)
        // Remaining 9000 ms gives 3000; remaining 1200 ms gives 1200, applied to both connect and
        // read.
        val timeout = minOf(REQUEST_TIMEOUT_MS.toLong(), remaining).toInt()
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = timeout
            readTimeout = timeout
            instanceFollowRedirects = true
            useCaches = false
            setRequestProperty("Accept", "application/json, text/html;q=0.9,*/*;q=0.8")
        }
    } catch (_: Exception) {
        // openConnection does not connect yet, so this catches URL construction errors such as a
        // malformed address; connect and read failures surface later in httpGet or probe.
        null
    }
}
