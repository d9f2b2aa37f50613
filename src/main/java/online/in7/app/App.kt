/*
 * At process start, forces the light theme for the whole app and turns off remote debugging of
 * WebView page contents.
 */
package online.in7.app

import android.app.Application
import android.webkit.WebView
import androidx.appcompat.app.AppCompatDelegate

/**
 * 进程级初始化：主题固定为浅色（MODE_NIGHT_NO），并关闭 WebView 远程调试。
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        // 关闭 WebView 远程调试。
        WebView.setWebContentsDebuggingEnabled(false)
    }
}
