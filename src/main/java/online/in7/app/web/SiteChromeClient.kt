package online.in7.app.web

import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import online.in7.app.ui.FileChooserCoordinator

/**
 * Общий WebChromeClient для site-WebView'ов:
 *
 *  - upload через `<input type="file">` делегируется [FileChooserCoordinator],
 *  - нативный fullscreen для `<video>` через CustomView,
 *  - прогресс загрузки страницы передаётся в `onProgress`,
 *  - все запросы разрешений отклоняются,
 *  - console-output логится только под `debug=true`.
 */
internal class SiteChromeClient(
  private val fileChooser: FileChooserCoordinator,
  private val onProgress: (Int) -> Unit,
  private val onEnterFullscreen: (View, WebChromeClient.CustomViewCallback) -> Unit,
  private val onExitFullscreen: () -> Unit,
  private val debug: Boolean,
) : WebChromeClient() {

  /**
   * newProgress runs from 0 to 100.
   */
  override fun onProgressChanged(view: WebView, newProgress: Int) {
    onProgress(newProgress)
  }

  /**
   * If this returns true, filePathCallback must be invoked later, with null on cancel. Otherwise
   * later file inputs stop opening a chooser.
   */
  override fun onShowFileChooser(
    webView: WebView,
    filePathCallback: ValueCallback<Array<Uri>>,
    fileChooserParams: FileChooserParams,
  ): Boolean = fileChooser.show(filePathCallback, fileChooserParams)

  /**
   * The receiver keeps callback and must call onCustomViewHidden when it leaves fullscreen.
   */
  override fun onShowCustomView(view: View, callback: CustomViewCallback) {
    onEnterFullscreen(view, callback)
  }

  override fun onHideCustomView() {
    onExitFullscreen()
  }

  override fun onPermissionRequest(request: PermissionRequest) {
    // Разрешения (камера, микрофон, protected media) никогда не выдаём.
    request.deny()
  }

  override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
    if (debug) {
      Log.d(
        "WebViewConsole",
        "${consoleMessage.message()} @ ${consoleMessage.sourceId()}:${consoleMessage.lineNumber()}",
      )
    }
    // Returning true marks every message as handled, so WebView's default console logging is
    // skipped even when debug is false.
    return true
  }
}
