/*
 * Hosts the site in one WebView and wires the app's native features around it. onCreate builds the
 * WebView, then bootstrap resolves a server on a worker thread and hands the result back on the
 * main thread. On success, onResolved updates SiteConfig, applies the config directives, registers
 * the JS bridges and loads the home page; on failure it shows the offline panel, whose buttons
 * retry or set a manual server. Directives drive the notice bar, a maintenance dialog, cookie
 * clearing, feature flags and update prompts. Once `ready` is set, every WebView built later,
 * including one rebuilt after a render crash, gets the bridges too.
 */
package online.in7.app

import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import online.in7.app.databinding.ActivityMainBinding
import online.in7.app.net.BootstrapResolver
import online.in7.app.net.DirectiveEngine
import online.in7.app.net.FeatureFlags
import online.in7.app.net.SiteRegistry
import online.in7.app.net.UpgradeGate
import online.in7.app.net.UpgradeManager
import online.in7.app.pay.PaywallDialog
import online.in7.app.player.CachePrefetchService
import online.in7.app.player.NativePlayerView
import online.in7.app.ui.FileChooserCoordinator
import online.in7.app.ui.WebViewVersionGuard
import online.in7.app.web.NativePlayerBridge
import online.in7.app.web.PaywallBridge
import online.in7.app.web.SiteChromeClient
import online.in7.app.web.SiteWebViewClient
import org.json.JSONException
import org.json.JSONObject

/**
 * 唯一的 Activity：WebView 外壳。启动时选址（[BootstrapResolver]），成功后应用配置指令、注册 JS 桥并打开站点首页；
 * 失败时显示离线页。原生播放器、支付墙、升级提示都从这里接入。
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var fileChooser: FileChooserCoordinator
    /**
     * Replaced by recreateWebView after a render-process crash, so callbacks read this field when
     * they run rather than keeping an earlier instance.
     */
    private lateinit var webView: WebView

    /** 最近一次开始加载的页面 host；JS 桥在后台线程读取，不能碰 WebView。 */
    @Volatile
    private var pageHost: String? = null

    /** 选址成功后为 true：之后新建的 WebView 也要注册 JS 桥。 */
    private var ready = false
    /**
     * Reused by play only while it is still showing; the close callback given to each new player
     * sets this back to null.
     */
    private var nativePlayer: NativePlayerView? = null
    /**
     * Set together with fullscreenCallback in enterFullscreen and cleared together in
     * exitFullscreen; a non-null view means fullscreen is active.
     */
    private var fullscreenView: View? = null
    private var fullscreenCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Elapsed-realtime time of the back press that last showed the exit toast; 0 means no press
     * yet, and onBack never treats that as within the exit window.
     */
    private var lastBackAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        // 启动主题只负责闪屏背景，内容用正式主题。
        setTheme(R.style.Theme_HiForums)
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        fileChooser = FileChooserCoordinator(this)
        // The WebView must exist before bootstrap, because onResolved loads the home page into it.
        // `ready` is still false here, so no bridges are registered yet.
        setUpWebView()

        binding.noticeClose.setOnClickListener { binding.noticeBar.visibility = View.GONE }
        binding.offlineRetry.setOnClickListener { bootstrap() }
        binding.offlineSettings.setOnClickListener { showManualServerDialog() }
        // The callback is always enabled, so every back press goes through onBack, which decides
        // whether to finish.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = onBack()
        })
        bootstrap()
    }

    private fun setUpWebView() {
        val view = WebView(this)
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        // The marker is appended to the WebView's default user agent rather than replacing it.
        view.settings.userAgentString = view.settings.userAgentString + " " + SiteConfig.UA_SUFFIX
        // pageHost follows each page start, so the bridges see the host of the page now loading. A
        // main-frame error shows the server offline panel with its error code, and a dead render
        // process rebuilds the WebView.
        view.webViewClient = SiteWebViewClient(
            onPageStarted = { url -> pageHost = url?.let { Uri.parse(it).host } },
            onPageFinished = { },
            onMainFrameError = { code -> showOffline(R.string.offline_title_server, R.string.offline_message_server, code) },
            onRenderProcessGone = { recreateWebView() },
        )
        // The progress bar stays visible while progress is below 100 and hides at 100.
        view.webChromeClient = SiteChromeClient(
            fileChooser,
            onProgress = { progress ->
                binding.progress.progress = progress
                binding.progress.visibility = if (progress < 100) View.VISIBLE else View.GONE
            },
            onEnterFullscreen = { custom, callback -> enterFullscreen(custom, callback) },
            onExitFullscreen = { exitFullscreen() },
            debug = BuildConfig.DEBUG,
        )
        // Every download the page starts is refused with a toast; nothing is fetched.
        view.setDownloadListener { _, _, _, _, _ -> toast(R.string.toast_download_unsupported) }
        binding.content.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        webView = view
        // After a successful bootstrap, a rebuilt WebView gets the bridges again. On the first
        // call from onCreate, bridges wait for onResolved.
        if (ready) registerBridges()
    }

    // ── 选址 ──

    private fun bootstrap() {
        // Resolution runs off the main thread and gets the application context. The result is
        // dropped if the activity was destroyed in the meantime. Retry and the manual-server
        // dialog both call this again.
        val context = applicationContext
        Thread {
            val result = BootstrapResolver.resolve(context)
            runOnUiThread { if (!isDestroyed) onResolved(result) }
        }.start()
    }

    private fun onResolved(result: BootstrapResolver.Result) {
        when (result) {
            is BootstrapResolver.Result.Ready -> {
                // SiteConfig is updated before homeUrl is read below.
                binding.offlineView.visibility = View.GONE
                SiteConfig.applyResolved(result.baseUrl, result.entries)
                // Directives run before registerBridges, so a feature flag turned off here keeps
                // the NativePlayer bridge from being added on the first success.
                applyDirectives(DirectiveEngine.evaluate(result.config, BuildConfig.VERSION_NAME))
                // Bridges are registered only on the first success; a later retry does not add
                // them again to the same WebView.
                if (!ready) {
                    ready = true
                    registerBridges()
                }
                webView.loadUrl(SiteConfig.homeUrl, SiteConfig.CLIENT_HEADERS)
                if (result.switched) {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.line_switched_title)
                        .setMessage(R.string.line_switched_message)
                        .setPositiveButton(R.string.line_switched_ok, null)
                        .show()
                }
                // Both checks run after each successful resolve, once the home page load has been
                // requested.
                BootstrapResolver.refreshIfStale(this)
                WebViewVersionGuard.warnIfOutdated(this)
            }
            is BootstrapResolver.Result.Offline -> showOffline(
                R.string.offline_title_network,
                if (result.captivePortal) R.string.offline_message_portal else R.string.offline_message_network,
            )
            // No error code here, so the detail line stays hidden.
            BootstrapResolver.Result.Unreachable ->
                showOffline(R.string.offline_title_server, R.string.offline_message_server)
        }
    }

    private fun showOffline(title: Int, message: Int, errorCode: Int? = null) {
        binding.offlineTitle.setText(title)
        binding.offlineMessage.setText(message)
        // The detail line is filled and shown only when a code is given, as for main-frame load
        // errors; bootstrap failures pass none, which hides it.
        if (errorCode != null) binding.offlineDetail.text = getString(R.string.offline_detail, errorCode)
        binding.offlineDetail.visibility = if (errorCode != null) View.VISIBLE else View.GONE
        binding.offlineView.visibility = View.VISIBLE
    }

    private fun showManualServerDialog() {
        val input = EditText(this).apply {
            setHint(R.string.manual_server_hint)
            inputType = InputType.TYPE_TEXT_VARIATION_URI
            // The field is prefilled with the current manual base, or left empty when none is set.
            setText(SiteRegistry.manualBase(this@MainActivity).orEmpty())
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.manual_server_title)
            .setView(input)
            .setPositiveButton(R.string.manual_server_save) { _, _ ->
                val url = input.text.toString().trim()
                val uri = Uri.parse(url)
                if (uri.scheme?.lowercase() in setOf("http", "https") && !uri.host.isNullOrBlank()) {
                    SiteRegistry.setManualBase(this, url)
                    bootstrap()
                } else {
                    toast(R.string.manual_server_invalid)
                }
            }
            .setNegativeButton(R.string.manual_server_reset) { _, _ ->
                SiteRegistry.setManualBase(this, null)
                // Reset stores null, dropping the manual base, then resolves again.
                bootstrap()
            }
            .show()
    }

    // ── 指令 ──

    private fun applyDirectives(applied: DirectiveEngine.Applied) {
        // Flags are applied before any later step reads them.
        FeatureFlags.apply(applied.flags)
        // Only the first notice is shown. The bar is hidden when there is none, so a later config
        // without a notice clears an earlier one.
        val notice = applied.notices.firstOrNull()
        if (notice != null) {
            binding.noticeText.text = notice.text
            binding.noticeClose.visibility = if (notice.dismissible) View.VISIBLE else View.GONE
        }
        binding.noticeBar.visibility = if (notice != null) View.VISIBLE else View.GONE
        // The restore time goes on a second line: text "维护中" with until "23:00" shows the text, a
        // newline and the formatted maintenance_until string.
        applied.maintenance?.let { m ->
            AlertDialog.Builder(this)
                .setTitle(R.string.maintenance_title)
                .setMessage(if (m.until == null) m.text else m.text + "\n" + getString(R.string.maintenance_until, m.until))
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
        // A logout directive clears every cookie in the WebView cookie store, not just the site's.
        if (applied.logout) CookieManager.getInstance().removeAllCookies(null)
        applied.update?.let(::offerUpdate)
    }

    // ── 升级 ──

    private fun offerUpdate(update: DirectiveEngine.Update) {
        // The download is started for every offered update before any dialog is chosen, so a
        // package may already be ready when the user taps install.
        UpgradeManager.maybeDownload(this, update, BuildConfig.VERSION_CODE)
        // 强制升级被拦满次数或时长后，按普通升级提示。
        if (update.force && !UpgradeGate.onForceBlocked(this, update.id)) showForcedUpdate(update) else showUpdate(update)
    }

    /**
     * Null notes show as an empty string in the message.
     */
    private fun showUpdate(update: DirectiveEngine.Update) {
        AlertDialog.Builder(this)
            .setTitle(R.string.update_title)
            .setMessage(getString(R.string.update_message, update.minVersion, update.notes.orEmpty()))
            .setPositiveButton(R.string.update_now) { _, _ -> installUpdate() }
            .setNegativeButton(R.string.update_later, null)
            .show()
    }

    /**
     * The dialog is not cancelable, so back and outside taps leave it open; only the negative
     * button's recheck can dismiss it.
     */
    private fun showForcedUpdate(update: DirectiveEngine.Update) {
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.update_force_title)
            .setMessage(getString(R.string.update_force_message, update.minVersion))
            .setCancelable(false)
            .setPositiveButton(R.string.update_now, null)
            .setNegativeButton(R.string.update_check_config, null)
            .show()
        // 按钮在 show 之后接管，点击不关闭对话框。
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { installUpdate() }
        // The dialog is passed on so the recheck can dismiss it once the forced update is gone.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener { recheckConfig(dialog) }
    }

    /**
     * No ready package gives a "downloading" toast. A ready package that fails to install gives a
     * "failed" toast. A successful install shows nothing here.
     */
    private fun installUpdate() {
        if (!UpgradeManager.hasReadyPackage()) {
            toast(R.string.update_downloading)
        } else if (!UpgradeManager.installReady(this)) {
            toast(R.string.update_download_failed)
        }
    }

    /**
     * A fresh config is fetched off the main thread and evaluated against this version name.
     */
    private fun recheckConfig(dialog: AlertDialog) {
        toast(R.string.update_checking)
        val context = applicationContext
        Thread {
            val again = DirectiveEngine.evaluate(BootstrapResolver.refreshNow(context), BuildConfig.VERSION_NAME).update
            runOnUiThread {
                // Any forced update keeps the dialog open, whatever its id. Otherwise the gate's
                // record is cleared and the dialog closes.
                if (again?.force == true) {
                    toast(R.string.update_still_required)
                } else {
                    UpgradeGate.clear(this)
                    toast(R.string.update_config_rolled_back)
                    dialog.dismiss()
                }
            }
        }.start()
    }

    // ── JS 桥 ──

    private fun registerBridges() {
        // The bridges get a supplier that reads the volatile pageHost when called, so a bridge
        // running off the main thread sees the current host without touching the WebView.
        val host = { pageHost }
        webView.addJavascriptInterface(PaywallBridge(host, ::showPaywall), "NativePaywall")
        // The flag is read only at registration; a later change does not add or remove this
        // bridge.
        if (FeatureFlags.isEnabled("native_player")) {
            webView.addJavascriptInterface(NativePlayerBridge(applicationContext, host, ::play), "NativePlayer")
        }
    }

    private fun play(url: String, kind: String, videoKey: String) {
        // A hidden or closed player is not reused; a new one is built into the player container.
        val player = nativePlayer?.takeIf { it.isShowing }
            ?: NativePlayerView(this, binding.nativePlayerContainer) { nativePlayer = null }.also { nativePlayer = it }
        player.play(url, kind, videoKey)
        // Prefetching starts for every play call, whether or not the player was reused.
        CachePrefetchService.start(this, url, kind, videoKey)
    }

    private fun showPaywall(payload: String, videoKey: String) {
        // A payload that is not a JSON object is logged and ignored, and no dialog is shown.
        val json = try {
            JSONObject(payload)
        } catch (e: JSONException) {
            Log.w(TAG, "支付墙载荷不是 JSON，忽略", e)
            return
        }
        PaywallDialog(
            this, json, videoKey,
            onPaid = { webView.reload() },
            onOpenUrl = { url -> webView.loadUrl(url, SiteConfig.CLIENT_HEADERS) },
        ).show()
    }

    // ── WebView 生命周期 ──

    private fun recreateWebView() {
        // The dead view is removed from the layout and destroyed before setUpWebView adds its
        // replacement.
        val dead = webView
        binding.content.removeView(dead)
        dead.destroy()
        setUpWebView()
        // The replacement always opens the home page, not the page that crashed.
        webView.loadUrl(SiteConfig.homeUrl, SiteConfig.CLIENT_HEADERS)
        toast(R.string.render_crash_reloaded)
    }

    private fun enterFullscreen(view: View, callback: WebChromeClient.CustomViewCallback) {
        // A second fullscreen request while one is showing is refused at once through its own
        // callback.
        if (fullscreenView != null) {
            callback.onCustomViewHidden()
            return
        }
        fullscreenView = view
        fullscreenCallback = callback
        binding.fullscreenContainer.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        binding.fullscreenContainer.visibility = View.VISIBLE
    }

    private fun exitFullscreen() {
        val view = fullscreenView ?: return
        // The field is cleared first, so if onCustomViewHidden calls back into exitFullscreen,
        // that call returns at once.
        fullscreenView = null
        binding.fullscreenContainer.removeView(view)
        binding.fullscreenContainer.visibility = View.GONE
        fullscreenCallback?.onCustomViewHidden()
        fullscreenCallback = null
    }

    private fun onBack() {
        val now = SystemClock.elapsedRealtime()
        // Back goes to the first that applies: fullscreen, native player, web history, then exit.
        // For example, a toast at 5000 ms followed by a press at 6500 ms finishes the activity,
        // since the gap of 1500 is under 2000. A press at 7500 ms instead shows the toast again
        // and restarts the window.
        when {
            fullscreenView != null -> exitFullscreen()
            nativePlayer?.isShowing == true -> nativePlayer?.close()
            webView.canGoBack() -> webView.goBack()
            lastBackAt > 0 && now - lastBackAt < EXIT_WINDOW_MS -> finish()
            else -> {
                lastBackAt = now
                toast(R.string.press_back_exit)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onPause() {
        // The native player is paused along with the WebView.
        nativePlayer?.pause()
        webView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // The player is released before the WebView is destroyed.
        nativePlayer?.release()
        webView.destroy()
        super.onDestroy()
    }

    private fun toast(resId: Int) = Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()

    private companion object {
        const val TAG = "MainActivity"
        // Longest gap in milliseconds between the two back presses that exit.
        const val EXIT_WINDOW_MS = 2000L
    }
}
