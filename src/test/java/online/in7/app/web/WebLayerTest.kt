/*
 * Tests the WebView layer of MainActivity. It covers UrlPolicy routing, the WebViewClient's
 * handling of links, share and play actions, page start, HTTP and network errors, SSL errors and
 * renderer crashes, and the WebChromeClient's progress bar, file chooser, fullscreen views and
 * permission requests. It also covers the WebViewVersionGuard prompt. Each test launches the
 * activity through launch(), which closes any dialogs shown at start, then calls the client
 * callbacks directly through Robolectric shadows and checks the loaded URL, the started intents,
 * the toasts and the views.
 */
package online.in7.app.web

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslError
import android.os.Looper
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import online.in7.app.MainActivity
import online.in7.app.R
import online.in7.app.SiteConfig
import online.in7.app.StubSiteRule
import online.in7.app.TestSite
import online.in7.app.net.BootstrapResolver
import online.in7.app.ui.WebViewVersionGuard
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class WebLayerTest {
    private lateinit var activity: MainActivity
    private lateinit var web: WebView
    /**
     * A getter, so the stub site's base URL is read anew on every use.
     */
    private val base get() = TestSite.stub.base()

    @get:Rule
    val site = StubSiteRule()

    /**
     * Clears the WebView package set by the outdated-version test so that it does not affect later
     * tests.
     */
    @After
    fun tearDown() = ShadowWebView.setCurrentWebViewPackage(null)

    private fun launch() {
        activity = TestSite.launch()
        // Start-up can show dialogs, such as the version prompt, which are closed so that later
        // dialog lookups see only what the test opens.
        TestSite.shownDialogs().forEach { it.dismiss() }
        web = TestSite.webView(activity)
    }

    /**
     * A main-frame or subframe GET with a user gesture and no redirect, which is all the client
     * reads here.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /**
     * True means the client handled the URL itself; false leaves it to the WebView.
     */
    private fun navigate(url: String, mainFrame: Boolean = true): Boolean =
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request(url, mainFrame))

    /**
     * Each call consumes one started intent, so it returns null once none are left.
     */
    private fun started(): Intent? = shadowOf(activity).nextStartedActivity

    @Test
    fun urlPolicyRoutes() {
        // Makes forum.example the site host, with no extra entries.
        SiteConfig.applyResolved("https://forum.example", emptyList())
        val route = { url: String -> UrlPolicy.route(Uri.parse(url)) }
        // The host match ignores case.
        assertEquals(Route.Internal, route("https://FORUM.example/t/1"))
        // m.alipay.com routes inside the app while xalipay.com does not, so the match respects a
        // label boundary rather than a plain suffix.
        assertEquals(Route.Internal, route("https://m.alipay.com/pay"))
        assertEquals(Route.Internal, route("about:blank"))
        assertEquals(Route.ExternalWeb(Uri.parse("https://xalipay.com/")), route("https://xalipay.com/"))
        // Non-web schemes go to external apps, including unknown custom ones, while javascript:,
        // content: and relative URLs are blocked.
        assertEquals(Route.ExternalApp(Uri.parse("weixin://dl/chat")), route("weixin://dl/chat"))
        assertEquals(Route.ExternalApp(Uri.parse("myapp://open")), route("myapp://open"))
        assertEquals(Route.Blocked, route("javascript:alert(1)"))
        assertEquals(Route.Blocked, route("content://x/y"))
        assertEquals(Route.Blocked, route("/relative"))
    }

    @Test
    fun linksLoadInsideOrStartAnExternalView() {
        launch()
        // A site link is loaded by the client itself, with the X-Client-Type header.
        assertTrue(navigate("$base/thread.html"))
        assertEquals("$base/thread.html", shadowOf(web).lastLoadedUrl)
        assertEquals("App_Web", shadowOf(web).lastAdditionalHttpHeaders["X-Client-Type"])

        // External web and tel: links become implicit ACTION_VIEW intents with
        // FLAG_ACTIVITY_NEW_TASK.
        for (url in listOf("https://www.example.org/", "tel:10086")) {
            assertTrue(navigate(url))
            val intent = started()!!
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
            assertNull(intent.component)
            assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
        // From an intent: URL, only the scheme and data survive. The component is dropped,
        // launchFlags are replaced by NEW_TASK alone, and BROWSABLE is added.
        assertTrue(navigate("intent://scan/#Intent;scheme=zxing;package=com.example.scan;launchFlags=0x3;component=com.example.scan/.Evil;end"))
        val intent = started()!!
        assertEquals("zxing://scan/", intent.dataString)
        assertNull(intent.component)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))

        // javascript: and file: URLs are consumed without starting anything or changing the loaded
        // page.
        for (url in listOf("javascript:alert(1)", "file:///etc/hosts")) assertTrue(navigate(url))
        assertNull(started())
        assertEquals("$base/thread.html", shadowOf(web).lastLoadedUrl)
        // A subframe link to another site is handed back to the WebView, and no intent is started.
        assertFalse(navigate("https://www.example.org/frame", mainFrame = false))
        assertNull(started())

        // With activity checking on, starting an intent nothing can handle fails, which leads to
        // the no-handler toast.
        shadowOf(activity.application).checkActivities(true)
        navigate("weixin://dl/chat")
        assertEquals(activity.getString(R.string.toast_no_handler), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareActionStartsAChooserAndPlayVideoRoutesOn() {
        launch()
        // _action is removed from the shared URL, while the other parameters keep their order,
        // repeats included. The shared text is the share text, a newline, then that URL.
        assertTrue(navigate("$base/thread.html?_action=share_link&tag=a&tag=b"))
        val chooser = started()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(activity.getString(R.string.action_share_title), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(activity.getString(R.string.action_share_text) + "\n$base/thread.html?tag=a&tag=b", send.getStringExtra(Intent.EXTRA_TEXT))
        // After sharing, the WebView is left on the site root.
        assertEquals("$base/", shadowOf(web).lastLoadedUrl)

        // play_video is not intercepted, so the URL loads unchanged.
        assertTrue(navigate("$base/thread.html?_action=play_video&v=1"))
        assertEquals("$base/thread.html?_action=play_video&v=1", shadowOf(web).lastLoadedUrl)

        // With the share_link flag off (a refreshed config, used from the next start), the link is routed like any other.
        TestSite.serveConfig(java.io.File("stubs/site/app-config.json").readText()
            .replace("\"version\": 3", "\"version\": 4").replace("\"share_link\": true", "\"share_link\": false"))
        // The version is bumped to 4 so the refreshed config is accepted over the served version
        // 3.
        BootstrapResolver.refreshNow(activity)
        launch()
        // The relaunched activity uses the refreshed config, with share_link off.
        assertTrue(navigate("$base/thread.html?_action=share_link&id=7"))
        assertNull(started())
        assertEquals("$base/thread.html?_action=share_link&id=7", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun pageStartErrorsSslAndRenderCrash() {
        launch()
        val client = shadowOf(web).webViewClient
        client.onPageStarted(web, "$base/thread.html", null)
        // Starting a page injects the client header script.
        assertEquals(ClientHeaderScript.build(), shadowOf(web).lastEvaluatedJavascript)

        val offline = activity.findViewById<View>(R.id.offline_view)
        // A 500 leaves the offline view hidden, while a 502 shows it with the status code in its
        // detail.
        client.onReceivedHttpError(web, request("$base/x"), WebResourceResponse("text/html", "utf-8", 500, "Error", null, null))
        assertFalse(offline.isShown)
        client.onReceivedHttpError(web, request("$base/x"), WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null))
        assertTrue(offline.isShown)
        assertEquals(activity.getString(R.string.offline_detail, 502), activity.findViewById<TextView>(R.id.offline_detail).text)
        // A host lookup error switches the title to the server message and shows the error code as
        // the detail.
        client.onReceivedError(web, request("$base/x"), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "host"
        })
        assertEquals(activity.getString(R.string.offline_title_server), activity.findViewById<TextView>(R.id.offline_title).text)
        assertEquals(activity.getString(R.string.offline_detail, WebViewClient.ERROR_HOST_LOOKUP), activity.findViewById<TextView>(R.id.offline_detail).text)

        var cancelled = false
        // The SSL error must be cancelled; proceeding would throw and fail the test.
        client.onReceivedSslError(web, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
            override fun proceed() = error("proceeded")
        }, SslError(SslError.SSL_UNTRUSTED, null as android.net.http.SslCertificate?, "https://127.0.0.1/"))
        assertTrue(cancelled)

        // The client reports the crash as handled and swaps in a new WebView. The content frame
        // keeps a single child, the site root is reloaded and a toast explains the reload.
        assertTrue(client.onRenderProcessGone(web, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }))
        val fresh = TestSite.webView(activity)
        assertTrue(fresh !== web)
        assertEquals(1, activity.findViewById<FrameLayout>(R.id.content).childCount)
        assertEquals("$base/", shadowOf(fresh).lastLoadedUrl)
        assertEquals(activity.getString(R.string.render_crash_reloaded), ShadowToast.getTextOfLatestToast())
    }

    private fun params(vararg types: String) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(*types)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    /** Opens a file input and picks [item] in the source dialog; returns what the page receives. */
    private fun chooseFile(item: String, received: MutableList<Array<Uri>?>): AlertDialog {
        // The chooser is accepted, and a source dialog opens with camera photo and document, in
        // that order.
        assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { received += it }, params("image/*")))
        val dialog = TestSite.shownDialogs().last() as AlertDialog
        val items = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
        assertEquals(listOf(activity.getString(R.string.file_picker_camera_photo), activity.getString(R.string.file_picker_document)), items)
        // Clicks the item by its label's position in the list.
        shadowOf(dialog.listView).performItemClick(items.indexOf(item))
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    @Test
    fun chromeProgressFileChooserFullscreenAndPermissions() {
        launch()
        val chrome = shadowOf(web).webChromeClient
        // The bar shows progress while loading and hides at 100.
        chrome.onProgressChanged(web, 40)
        val bar = activity.findViewById<ProgressBar>(R.id.progress)
        assertEquals(40, bar.progress)
        assertTrue(bar.isShown)
        chrome.onProgressChanged(web, 100)
        assertFalse(bar.isShown)

        val received = mutableListOf<Array<Uri>?>()
        chooseFile(activity.getString(R.string.file_picker_document), received)
        // The document option starts ACTION_GET_CONTENT, and the picked URI reaches the page as a
        // one-element array.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        val picked = Uri.parse("content://media/external/images/1")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(picked), received.single()!!.toList())

        chooseFile(activity.getString(R.string.file_picker_document), received)
        // A cancelled pick delivers null to the page.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(received.last())
        // An extension with no known type keeps every file choosable.
        assertTrue(chrome.onShowFileChooser(web, ValueCallback { received += it }, params(".pdf", ".docx")))
        val mixed = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("*/*", mixed.type)
        // Cancelling this picker is the third delivery.
        shadowOf(activity).receiveResult(mixed, Activity.RESULT_CANCELED, null)

        // Choosing the camera asks for CAMERA. The denial gives a toast and a fourth delivery of
        // null.
        chooseFile(activity.getString(R.string.file_picker_camera_photo), received)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.toast_camera_permission), ShadowToast.getTextOfLatestToast())
        assertEquals(4, received.size)
        assertNull(received.last())

        val video = View(activity)
        var hidden = false
        // The custom view is moved into the fullscreen container. Back leaves fullscreen and calls
        // the hide callback.
        chrome.onShowCustomView(video) { hidden = true }
        val fullscreen = activity.findViewById<FrameLayout>(R.id.fullscreen_container)
        assertTrue(fullscreen.isShown)
        assertTrue(video.parent === fullscreen)
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(fullscreen.isShown)
        assertTrue(hidden)

        var denied = false
        // A page request for video capture is denied; granting would throw.
        chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse(base)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) = error("granted")
            override fun deny() { denied = true }
        })
        assertTrue(denied)
    }

    @Test
    fun outdatedWebViewPromptsMutesAndOpensTheBrowserSearch() {
        // An old WebView version makes the guard warn.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "79.0.3945.136" })
        launch()
        // launch() dismissed the prompt; show it again the way the start does.
        WebViewVersionGuard.warnIfOutdated(activity)
        val prompt = TestSite.shownDialogs().single { TestSite.dialogTitle(it) == activity.getString(R.string.webview_outdated_title) } as AlertDialog
        // The prompt's message includes the installed version.
        assertEquals(activity.getString(R.string.webview_outdated_message, "79.0.3945.136"), prompt.findViewById<TextView>(android.R.id.message)!!.text.toString())

        // Only a browser is installed: every store link fails, then the search opens.
        shadowOf(activity.application).checkActivities(true)
        val browser = ComponentName("com.example.browser", "com.example.browser.Main")
        shadowOf(activity.packageManager).addActivityIfNotPresent(browser)
        shadowOf(activity.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        // The positive button tries the store links first and falls back to a web search that
        // starts with a fixed search URL.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val search = shadowOf(activity).nextStartedActivity
        assertTrue(search.dataString!!.startsWith("https://cn.bing.com/search?q="))

        WebViewVersionGuard.warnIfOutdated(activity)
        val again = TestSite.shownDialogs().last() as AlertDialog
        // The negative button mutes the prompt, so the next warnIfOutdated for the same version
        // shows nothing.
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val shown = TestSite.shownDialogs().size
        WebViewVersionGuard.warnIfOutdated(activity)
        assertEquals(shown, TestSite.shownDialogs().size)
        // A different (still old) version prompts again.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { versionName = "79.0.3945.140" })
        // The mute is tied to the version string, so a new old version prompts again.
        WebViewVersionGuard.warnIfOutdated(activity)
        assertEquals(shown + 1, TestSite.shownDialogs().size)
    }
}
