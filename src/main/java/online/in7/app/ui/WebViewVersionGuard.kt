/*
 * Reads the system WebView version on API 26 and above. When its major number is below 80, it
 * shows a dialog offering an app store, continuing, or muting. Muting stores the exact version
 * string in private SharedPreferences, so any other version string brings the dialog back.
 * openStore tries a list of store deep links in order and falls back to a web search. Below API 26
 * no version is available and nothing is shown.
 */
package online.in7.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import online.in7.app.R

/**
 * 内置 WebView 版本提示：若系统 WebView 主版本 < [MIN_MAJOR] 则弹窗提示更新，
 * 并提供「不再提示」（按版本号静音，换了版本仍会提醒）。仅提示，不自动更新。
 */
object WebViewVersionGuard {

    /**
     * Private SharedPreferences file that holds only the muted version string.
     */
    private const val PREFS = "webview_guard"
    private const val KEY_MUTED_VERSION = "muted_version"

    /** 视为可接受的最低 WebView 主版本号（低于则提示）。 */
    private const val MIN_MAJOR = 80

    /** 当前 WebView 版本号（如 "112.0.5615.136"）；无法获取时返回 null。 */
    fun currentVersion(): String? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WebView.getCurrentWebViewPackage()?.versionName else null

    /**
     * Below API 26 this returns null and openStore falls back to "com.android.webview".
     */
    private fun currentPackageName(): String? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WebView.getCurrentWebViewPackage()?.packageName else null

    /** 版本过老且未被静音时弹窗提示。 */
    fun warnIfOutdated(context: Context) {
        // Returns silently when the version is unavailable, which always happens below API 26.
        val version = currentVersion() ?: return
        // "112.0.5615.136" gives 112 and returns; "79.0.1" gives 79 and warns. A non-numeric
        // prefix gives null and is skipped.
        val major = version.substringBefore('.').toIntOrNull() ?: return
        if (major >= MIN_MAJOR) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Compares the full string: muting "79.0.1" still warns on "79.0.2".
        if (prefs.getString(KEY_MUTED_VERSION, null) == version) return

        // context must be able to host an AlertDialog, such as an Activity.
        AlertDialog.Builder(context)
            .setTitle(R.string.webview_outdated_title)
            .setMessage(context.getString(R.string.webview_outdated_message, version))
            .setPositiveButton(R.string.webview_outdated_update) { _, _ -> openStore(context) }
            .setNeutralButton(R.string.webview_outdated_continue, null)
            .setNegativeButton(R.string.webview_outdated_never) { _, _ ->
                prefs.edit().putString(KEY_MUTED_VERSION, version).apply()
            }
            .show()
    }

    /** 依次尝试各应用商店的详情页深链，全部失败时用浏览器搜索 WebView 更新。 */
    private fun openStore(context: Context) {
        // Each link below targets this package name.
        val pkg = currentPackageName() ?: "com.android.webview"
        // 通用 market 放最前，其后为各厂商商店的深链。
        val markets = listOf(
            "market://details?id=$pkg",           // 通用
            "appmarket://details?id=$pkg",        // 华为
            "mimarket://details?id=$pkg",         // 小米
            "oaps://mk/details?id=$pkg",          // OPPO
            "vivomarket://details?id=$pkg",       // vivo
            "tmast://appdetails?pname=$pkg",      // 应用宝
        )
        // Links are tried in order. A scheme no app handles throws, and the next link is tried.
        for (uri in markets) {
            try {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
                // The first link that starts stops the search.
                return
            } catch (_: Exception) {
            }
        }
        // 全都无法打开 → 跳 Bing 搜索「Android System WebView 更新」。
        try {
            // Encoded so the spaces and non-ASCII text are valid in the query string.
            val q = Uri.encode("Android System WebView 更新")
            // Failure here is swallowed too, so the button may do nothing.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://cn.bing.com/search?q=$q"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (_: Exception) {
        }
    }
}
