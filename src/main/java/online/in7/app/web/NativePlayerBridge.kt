package online.in7.app.web

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import online.in7.app.SiteConfig
import online.in7.app.player.NativeVideoCache

/**
 * JS-bridge для запуска видео в нативном плеере.
 *
 * **URL-валидация:** вызов принимается только если ОБА условия:
 *   1. URL распарсился и scheme == "https";
 *   2. Текущая страница WebView находится на хосте сайта.
 *
 * Если обе ок → слать URL в нативный плеер. Если нет → no-op (логируем).
 */
class NativePlayerBridge(
  private val context: Context,
  /** Лямбда, возвращающая host текущей страницы WebView'а. Читаем через getter,
   *  а не захватываем при создании, так как host меняется при навигации. */
  private val pageHostProvider: () -> String?,
  /** Колбэк запуска плеера. Передаёт: video URL, type, cacheKey. */
  private val onPlay: (videoUrl: String, type: String, cacheKey: String) -> Unit,
) {

  /**
   * JavascriptInterface methods run on a WebView background thread, so onPlay is posted to the
   * main thread.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Точка входа JS-бриджа.
   *
   * @param url прямой URL на видео.
   * @param type тип источника; обрабатываем `"mp4"` / `"hls"`.
   * @param cacheKey ключ кэша для видео.
   * @return `true` если URL принят (нативный плеер стартует), `false` — иначе.
   */
  @JavascriptInterface
  fun tryNativePlay(url: String?, type: String?, cacheKey: String?): Boolean {
    // The trimmed URL is both the one validated and the one passed to onPlay.
    val clean = url?.trim().orEmpty()
    if (clean.isEmpty()) {
      Log.d(TAG, "reject: empty url")
      return false
    }

    val parsed = try { Uri.parse(clean) } catch (_: Throwable) { null }
    if (parsed == null) {
      Log.d(TAG, "reject: unparsable url")
      return false
    }
    if (!parsed.scheme.equals("https", ignoreCase = true)) {
      Log.d(TAG, "reject: scheme=${parsed.scheme}")
      return false
    }

    // This checks the calling page's host, not the video's. Any https host is accepted for the
    // video itself. The host is read on every call because navigation changes it.
    val pageHost = pageHostProvider()
    if (!SiteConfig.isSiteHost(pageHost)) {
      Log.d(TAG, "reject: pageHost=$pageHost")
      return false
    }

    // The HLS check runs first. So "a.m3u8" with type "mp4" and "a.mp4" with type "hls" both give
    // hls.
    val kind = detectKind(parsed, type) ?: run {
      Log.d(TAG, "reject: unknown kind path=${parsed.lastPathSegment} type=$type")
      return false
    }
    // Only the first 80 characters of the URL are logged.
    Log.d(TAG, "accept: kind=$kind key=${cacheKey.orEmpty()} url=${clean.take(80)}")

    // True means the URL was accepted and playback was scheduled. It does not mean playback
    // started.
    mainHandler.post { onPlay(clean, kind, cacheKey?.trim().orEmpty()) }
    return true
  }

  /**
   * Проверяет, есть ли в нативном кэше видео с ключом [cacheKey].
   * Отвечает только для страниц на хосте сайта.
   */
  @JavascriptInterface
  fun isNativeCached(cacheKey: String?): Boolean {
    val pageHost = pageHostProvider()
    if (!SiteConfig.isSiteHost(pageHost)) {
      Log.d(TAG, "isNativeCached reject: pageHost=$pageHost")
      return false
    }
    // A blank key returns false without touching the cache.
    val key = cacheKey?.trim().orEmpty()
    if (key.isEmpty()) return false
    val hit = NativeVideoCache.hasCache(context, key)
    Log.d(TAG, "isNativeCached key=$key hit=$hit")
    return hit
  }

  /**
   * Угадываем тип по расширению URL или по `type`-параметру.
   * Возвращаем null для неподдерживаемых типов.
   */
  private fun detectKind(parsed: Uri, type: String?): String? {
    val path = parsed.lastPathSegment?.lowercase().orEmpty()
    val typeLower = type?.lowercase().orEmpty()
    return when {
      path.endsWith(".m3u8") || typeLower == "hls" -> KIND_HLS
      path.endsWith(".mp4") || path.endsWith(".m4v") || typeLower == "mp4" -> KIND_MP4
      else -> null
    }
  }

  private companion object {
    const val TAG = "NativeBridge"
    const val KIND_MP4 = "mp4"
    const val KIND_HLS = "hls"
  }
}
