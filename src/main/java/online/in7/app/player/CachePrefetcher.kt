package online.in7.app.player

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import online.in7.app.SiteConfig
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Downloads a video's bytes into the on-disk cache provided by [NativeVideoCache].
 *
 * Works off the resolved [url]: for [KIND_HLS] we fetch the playlist ourselves, flatten
 * the segment URL list (following master-playlist indirection) and read every segment
 * through the cached DataSource; for a single file (mp4 / progressive) we read the whole
 * file. Reading through the cached DataSource writes each span to the cache and skips it
 * if already cached, so calling this repeatedly is cheap and idempotent.
 *
 * Blocking: call off the main thread (the service runs it on a worker thread).
 */
object CachePrefetcher {
    private const val TAG = "CachePrefetch"
    private const val KIND_HLS = "hls"
    private const val MAX_SEGMENTS = 5000
    private const val MAX_RETRY = 3

    private val running = AtomicBoolean(false)

    fun isRunning(): Boolean = running.get()

    /**
     * Prefetch [url] into the cache slot keyed by [videoKey]. Returns true if it ran to
     * completion (caller may retry on false). [onProgress] receives 0..100 across segments.
     */
    fun run(
        context: Context,
        url: String,
        kind: String,
        videoKey: String,
        onProgress: ((Int) -> Unit)? = null,
    ): Boolean {
        // Returning false here makes the service retry once after 5 seconds.
        if (!NativeVideoCache.isAvailable(context)) return false
        // The flag is process-wide, so only one run works at a time. A losing caller returns false
        // and leaves the flag alone.
        if (!running.compareAndSet(false, true)) return false
        return try {
            val segments: List<String> = when (kind) {
                KIND_HLS -> collectHlsSegments(url)
                else -> listOf(url) // single mp4 / progressive file
            }
            if (segments.isEmpty()) {
                Log.w(TAG, "no segments for $url")
                // The finally below still clears the running flag on this early return.
                return false
            }
            Log.d(TAG, "prefetch ${segments.size} segment(s) key=$videoKey")
            val factory = NativeVideoCache.dataSourceFactory(context, videoKey) ?: return false
            val ds = factory.createDataSource()
            try {
                segments.forEachIndexed { i, segmentUrl ->
                    if (Thread.currentThread().isInterrupted) return false
                    downloadIntoCache(ds, segmentUrl)
                    // Integer division, so 3 of 7 segments gives 300 / 7 = 42. The last segment
                    // always gives 100.
                    onProgress?.invoke(((i + 1) * 100) / segments.size)
                }
                true
            } finally {
                runCatching { ds.close() }
            }
        } catch (e: Exception) {
            Log.w(TAG, "prefetch failed", e)
            false
        } finally {
            running.set(false)
        }
    }

    /** Read [url] fully through the cached DataSource, with a small retry on transient failure. */
    private fun downloadIntoCache(ds: DataSource, url: String) {
        var attempt = 0
        while (!Thread.currentThread().isInterrupted) {
            try {
                readToEnd(ds, url)
                return
            } catch (t: Exception) {
                attempt += 1
                // That is one try plus MAX_RETRY = 4 reads. After the fourth failure the exception
                // reaches run, which returns false.
                if (attempt > MAX_RETRY) throw t
                Log.w(TAG, "segment failed (attempt $attempt/$MAX_RETRY), retrying: ${t.message}")
                // Re-open on the next attempt; close any half-open source.
                runCatching { ds.close() }
                // The backoff is 1 s, 2 s, then 3 s, so 6 s at most. An interrupt here throws into
                // run's catch.
                Thread.sleep(attempt * 1000L)
            }
        }
    }

    private fun readToEnd(ds: DataSource, url: String) {
        // The whole resource is read from offset 0 with no set length, so the cache holds the full
        // span.
        val spec = DataSpec.Builder()
            .setUri(Uri.parse(url))
            .setPosition(0)
            .setLength(C.LENGTH_UNSET.toLong())
            .build()
        ds.open(spec)
        try {
            val buf = ByteArray(64 * 1024)
            // An interrupt ends the read early without throwing. The bytes are discarded and are
            // read only to fill the cache.
            while (!Thread.currentThread().isInterrupted) {
                if (ds.read(buf, 0, buf.size) == C.RESULT_END_OF_INPUT) break
            }
        } finally {
            runCatching { ds.close() }
        }
    }

    // ---- HLS playlist crawling ----

    private fun collectHlsSegments(playlistUrl: String): List<String> {
        val out = ArrayList<String>()
        fetchPlaylist(LinkedHashSet(), out, playlistUrl, 0)
        return out
    }

    private fun fetchPlaylist(visited: MutableSet<String>, out: MutableList<String>, url: String, depth: Int) {
        // Depths 0 to 3 are fetched, so at most four playlist levels. visited stops cycles between
        // playlists.
        if (depth > 3 || visited.contains(url) || out.size > MAX_SEGMENTS) return
        visited.add(url)
        val text = httpGet(url) ?: return
        val base = URL(url)
        val lines = text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }
        if (text.contains("#EXT-X-STREAM-INF")) {
            // Master playlist: descend into the first media playlist.
            val child = lines.firstOrNull { !it.startsWith("#") } ?: return
            // Relative URIs resolve against the playlist's own URL, so "low/index.m3u8" lands in
            // the master's directory.
            fetchPlaylist(visited, out, URL(base, child).toString(), depth + 1)
        } else {
            for (line in lines) {
                if (line.startsWith("#")) continue
                if (out.size >= MAX_SEGMENTS) break
                // Every "#" line is skipped, so URIs inside tags such as EXT-X-KEY or EXT-X-MAP
                // are not fetched.
                out.add(URL(base, line).toString())
            }
        }
    }

    private fun httpGet(url: String): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 15_000
                requestMethod = "GET"
                // Unlike SiteHttp, no cookies are sent here.
                setRequestProperty("User-Agent", SiteConfig.UA_SUFFIX)
            }
            // A non-2xx status gives null, so that branch adds nothing. An empty result makes run
            // return false.
            if (conn.responseCode !in 200..299) null
            else BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
        } catch (t: Exception) {
            Log.w(TAG, "GET failed $url", t)
            null
        } finally {
            conn?.disconnect()
        }
    }
}
