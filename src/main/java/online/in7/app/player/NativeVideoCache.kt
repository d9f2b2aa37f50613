/*
 * Keeps one lazily built, process-wide media3 SimpleCache and wraps it in a CacheDataSource
 * factory whose HTTP upstream fills the cache as the player reads. Every public call goes through
 * get(), which builds the cache once under the object lock and remembers a failure. After a
 * failure, dataSourceFactory returns null and isAvailable and hasCache return false. Cache keys
 * start with a per-video prefix, so hasCache can find any byte range stored for that video by
 * scanning the key set.
 */
package online.in7.app.player

import android.content.Context
import androidx.media3.common.C
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheKeyFactory
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File
import online.in7.app.SiteConfig

/**
 * 原生播放内核的视频缓存：一个全局 [SimpleCache]，最大 2 GB，LRU 驱逐。
 *
 * 缓存按请求的字节区间分条存储；缓存创建失败时 [dataSourceFactory] 返回 null。
 */
object NativeVideoCache {

    /**
     * 2 * 1024^3 = 2,147,483,648 bytes. Past this total, the evictor removes the least recently
     * used spans.
     */
    private const val MAX_BYTES = 2L * 1024 * 1024 * 1024
    /**
     * Set at most once by get() and reused for the life of the process.
     */
    private var cache: SimpleCache? = null
    /**
     * Sticky for the process: once true, get() returns null without retrying the directory or the
     * database.
     */
    private var failed = false

    /** 懒加载全局缓存；目录/数据库创建失败时返回 null。 */
    @Synchronized
    private fun get(context: Context): SimpleCache? {
        // Together with @Synchronized, this keeps concurrent callers from each constructing a
        // SimpleCache over the same directory.
        cache?.let { return it }
        if (failed) return null
        return try {
            val dir = File(context.filesDir, "video_cache")
            // The directory may already exist from an earlier run; only a failed mkdirs marks the
            // cache as unusable.
            if (!dir.exists() && !dir.mkdirs()) {
                failed = true
                null
            } else {
                SimpleCache(
                    dir,
                    LeastRecentlyUsedCacheEvictor(MAX_BYTES),
                    StandaloneDatabaseProvider(context.applicationContext),
                ).also { cache = it }
            }
        } catch (_: Exception) {
            // Any exception while building the SimpleCache, such as a database error, disables
            // caching permanently for this process.
            failed = true
            null
        }
    }

    fun isAvailable(context: Context): Boolean = get(context) != null

    /**
     * 返回带缓存的 DataSource.Factory（cache-read-through）；不可用时返回 null。
     * [videoKey] 非空时以 `videoKey|` 作为缓存 key 前缀。
     */
    fun dataSourceFactory(context: Context, videoKey: String): CacheDataSource.Factory? {
        val c = get(context) ?: return null
        // A blank key gives no prefix, so those entries are stored but hasCache can never match
        // them.
        val prefix = if (videoKey.isBlank()) "" else "$videoKey|"
        // FLAG_IGNORE_CACHE_ON_ERROR makes a request bypass the cache and read from upstream after
        // a cache read error.
        return CacheDataSource.Factory()
            .setCache(c)
            .setUpstreamDataSourceFactory(
                DefaultHttpDataSource.Factory()
                    .setUserAgent((System.getProperty("http.agent") ?: "Mozilla/5.0") + " " + SiteConfig.UA_SUFFIX)
                    .setAllowCrossProtocolRedirects(true)
            )
            // 缓存 key = 前缀 + URL path（不含 query）+ @起始-结束字节；长度未知时结束记为 eof。
            .setCacheKeyFactory(CacheKeyFactory { spec ->
                val path = spec.uri.path ?: spec.uri.toString()
                // Only the path goes into the key, so the same path under different hosts or query
                // strings shares entries.
                val start = spec.position
                // Example: key "v1", position 1000, length 500 gives "v1|/a.mp4@1000-1500". With
                // an unset length it gives "v1|/a.mp4@1000-eof".
                val end = if (spec.length == C.LENGTH_UNSET.toLong()) "eof" else (start + spec.length).toString()
                "$prefix$path@$start-$end"
            })
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    /** 该 videoKey 是否已有任何缓存。 */
    fun hasCache(context: Context, videoKey: String): Boolean {
        // Blank keys never get a prefix in dataSourceFactory, so there is nothing to find.
        if (videoKey.isBlank()) return false
        val c = get(context) ?: return false
        val prefix = "$videoKey|"
        return try {
            // Scans every key in the cache. An exception while reading the keys is reported as no
            // cache.
            c.keys.any { it.startsWith(prefix) }
        } catch (_: Exception) {
            false
        }
    }
}
