/*
 * Sends GET or empty-body POST requests carrying the WebView's cookies and the client headers, and
 * returns the response body as text. Paths are prefixed with the configured base URL unless they
 * start with "http". Each call opens its own connection and always disconnects it.
 */
package online.in7.app.pay

import android.webkit.CookieManager
import online.in7.app.SiteConfig
import java.net.HttpURLConnection
import java.net.URL

object SiteHttp {

    fun post(pathOrUrl: String): String = request(pathOrUrl, "POST")

    fun get(pathOrUrl: String): String = request(pathOrUrl, "GET")

    private fun request(pathOrUrl: String, method: String): String {
        val url = if (pathOrUrl.startsWith("http")) pathOrUrl else "${SiteConfig.baseUrl}$pathOrUrl"
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.apply {
                requestMethod = method
                connectTimeout = 10_000
                readTimeout = 15_000
                // Cookies are looked up for the request URL, so the WebView session goes only to
                // its own site, even when an absolute URL is passed.
                val cookies = CookieManager.getInstance().getCookie(url)
                if (!cookies.isNullOrBlank()) {
                    setRequestProperty("Cookie", cookies)
                }
                SiteConfig.CLIENT_HEADERS.forEach { (k, v) -> setRequestProperty(k, v) }
                if (method == "POST") {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    // Writing an empty body sends a zero-length form before the response code is
                    // read.
                    outputStream.use { it.write(ByteArray(0)) }
                }
            }
            val code = conn.responseCode
            // Non-2xx bodies come from the error stream, so callers get the server's error text; a
            // null stream yields "".
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            stream?.bufferedReader()?.use { it.readText() } ?: ""
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Uses the same prefix rule as request.
     */
    fun absolute(url: String): String =
        if (url.startsWith("http")) url else "${SiteConfig.baseUrl}$url"
}
