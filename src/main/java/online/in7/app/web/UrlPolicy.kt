package online.in7.app.web

import android.net.Uri

import online.in7.app.SiteConfig

/**
 * Central navigation policy. Decides whether a URL stays inside the WebView,
 * hands off to an external app or browser, or is blocked outright.
 */
object UrlPolicy {

    /**
     * Schemes are lowercased before lookup, so entries in both sets must be lowercase.
     */
    private val EXTERNAL_APP_SCHEMES = setOf(
        "weixin", "weixinbridge", "wxwork",
        "alipays", "alipay", "alipayqr",
        "mqqapi", "mqq", "mqqwpa",
        "tel", "mailto", "sms", "smsto", "geo", "market", "intent",
    )

    private val BLOCKED_SCHEMES = setOf(
        "javascript", "file", "content", "data", "blob", "filesystem", "chrome",
    )

    /**
     * Third-party hosts (and their subdomains) that stay inside the WebView.
     */
    private val TRUSTED_IN_APP_HOSTS = listOf(
        "alipay.com",
        "alipayobjects.com",
        "tenpay.com",
    )

    fun route(uri: Uri): Route {
        // A URI with no scheme is blocked.
        val scheme = uri.scheme?.lowercase() ?: return Route.Blocked

        // A scheme in neither set, such as a custom app scheme, goes to an external app rather
        // than being blocked.
        return when (scheme) {
            "http", "https" -> {
                val host = uri.host?.lowercase()
                when {
                    SiteConfig.isSiteHost(host) -> Route.Internal
                    isTrustedInAppHost(host) -> Route.Internal
                    else -> Route.ExternalWeb(uri)
                }
            }
            "about" -> Route.Internal
            in EXTERNAL_APP_SCHEMES -> Route.ExternalApp(uri)
            in BLOCKED_SCHEMES -> Route.Blocked
            else -> Route.ExternalApp(uri)
        }
    }

    private fun isTrustedInAppHost(host: String?): Boolean {
        if (host.isNullOrBlank()) return false
        // The leading dot limits matches to subdomains: "m.alipay.com" matches, "xalipay.com" does
        // not.
        return TRUSTED_IN_APP_HOSTS.any { domain ->
            host == domain || host.endsWith(".$domain")
        }
    }
}
