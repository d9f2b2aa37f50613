package online.in7.app.web

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import online.in7.app.SiteConfig

/**
 * JS-bridge для показа нативного paywall'а. Вызовы принимаются только
 * со страниц на хосте сайта; остальные тихо отклоняются.
 */
class PaywallBridge(
  private val pageHostProvider: () -> String?,
  private val onShowPaywall: (payloadJson: String, videoKey: String) -> Unit,
) {

  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * @param payloadJson JSON с данными paywall'а.
   * @param videoKey id видео, который вызвал показ.
   * @return `true` если запрос принят.
   */
  @JavascriptInterface
  fun showPaywall(payloadJson: String?, videoKey: String?): Boolean {
    // Only blankness is checked here. JSON validity is left to onShowPaywall.
    val payload = payloadJson?.trim().orEmpty()
    if (payload.isEmpty()) {
      Log.d(TAG, "reject: empty payload")
      return false
    }
    val pageHost = pageHostProvider()
    // An empty payload or a foreign page both return false, and the payload is checked first.
    if (!SiteConfig.isSiteHost(pageHost)) {
      Log.d(TAG, "reject: pageHost=$pageHost")
      return false
    }
    // Posted to the main thread because bridge calls arrive on a background thread. A null
    // videoKey becomes "".
    mainHandler.post { onShowPaywall(payload, videoKey.orEmpty()) }
    return true
  }

  private companion object {
    const val TAG = "PaywallBridge"
  }
}
