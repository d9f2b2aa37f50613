package online.in7.app.web

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import online.in7.app.SiteConfig

/**
 * Bridges WebView callbacks to the four owner-supplied lambdas. Only main-frame failures reach
 * onMainFrameError, and its Int may be a WebView error code, an HTTP status or an SSL error kind.
 */
class SiteWebViewClient(
    private val onPageStarted: (String?) -> Unit,
    private val onPageFinished: (String?) -> Unit,
    private val onMainFrameError: (errorCode: Int) -> Unit,
    private val onRenderProcessGone: () -> Unit,
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Subresource and iframe navigations return false, so WebView loads them itself and skips
        // the routing below.
        if (!request.isForMainFrame) return false

        val action = runCatching { request.url.getQueryParameter(ACTION_PARAM) }.getOrNull()
        // The navigation is consumed only when the action is non-blank and the handler accepts it.
        // Otherwise it falls through to UrlPolicy.
        if (!action.isNullOrBlank() && ClientActionHandler.handle(view.context, action, request.url)) {
            return true
        }

        when (val route = UrlPolicy.route(request.url)) {
            // Returning true cancels the original load, and loadUrl restarts it with
            // SiteConfig.CLIENT_HEADERS attached.
            Route.Internal -> view.loadUrl(request.url.toString(), SiteConfig.CLIENT_HEADERS)
            is Route.ExternalApp -> ExternalIntents.open(view.context, route.uri)
            is Route.ExternalWeb -> ExternalIntents.open(view.context, route.uri)
            // True is still returned, so a blocked URL simply loads nothing.
            Route.Blocked -> Unit
        }
        return true
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        // Script failures are caught so the owner's callback still runs.
        runCatching { view.evaluateJavascript(ClientHeaderScript.build(), null) }
        onPageStarted.invoke(url)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        onPageFinished.invoke(url)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (!request.isForMainFrame) return
        if (error.errorCode == WebViewClient.ERROR_UNKNOWN) return
        onMainFrameError.invoke(error.errorCode)
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        response: WebResourceResponse,
    ) {
        if (!request.isForMainFrame) return
        // Statuses below 502, such as 404 or 500, are left to display as served.
        if (response.statusCode >= 502) onMainFrameError.invoke(response.statusCode)
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // The load is aborted, and the SSL error kind is passed on as the code.
        handler.cancel()
        onMainFrameError.invoke(error.primaryError)
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        onRenderProcessGone.invoke()
        // Returning true keeps the app process alive after the renderer dies.
        return true
    }

    private companion object {
        const val ACTION_PARAM = "_action"
    }
}
