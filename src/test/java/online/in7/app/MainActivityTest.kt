/*
 * Robolectric tests of MainActivity against the stub site. StubSiteRule gives each test a
 * validated WIFI network and a config source pointing at the stub. Each launch runs the main
 * looper until the home page is loaded or the offline view is shown. The tests cover the first
 * load with client headers and a notice, the offline panel with retry and manual-server input,
 * directive handling, refused downloads and the two-press exit.
 */
package online.in7.app

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import online.in7.app.net.SiteRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    @get:Rule
    val site = StubSiteRule()

    @Test
    fun startLoadsTheHomePageWithClientHeadersAndShowsTheNotice() {
        val activity = TestSite.launch()
        val web = shadowOf(TestSite.webView(activity))
        assertEquals(TestSite.stub.base() + "/", web.lastLoadedUrl)
        assertEquals("App_Web", web.lastAdditionalHttpHeaders["X-Client-Type"])
        assertEquals("play_video,share_link", web.lastAdditionalHttpHeaders["X-Client-Features"])
        assertTrue(activity.findViewById<View>(R.id.notice_bar).isShown)
        assertEquals("欢迎使用论坛 App，本地测试站点运行中。", activity.findViewById<TextView>(R.id.notice_text).text)
        assertNotNull(web.getJavascriptInterface("NativePaywall"))
        assertNotNull(web.getJavascriptInterface("NativePlayer"))
        activity.findViewById<View>(R.id.notice_close).performClick()
        assertFalse(activity.findViewById<View>(R.id.notice_bar).isShown)
    }

    @Test
    fun offlineViewRetryAndManualServer() {
        // Config comes from an address that yields none, so bootstrap fails and shows the server
        // offline title.
        TestSite.useSources("http://127.0.0.1:9/api/app/config")
        val activity = TestSite.launch()
        assertTrue(activity.findViewById<View>(R.id.offline_view).isShown)
        assertEquals(activity.getString(R.string.offline_title_server), activity.findViewById<TextView>(R.id.offline_title).text)

        // Each call opens the dialog from the offline panel, types the url and saves. It then
        // idles the looper so the toast or bootstrap post runs.
        fun manualServer(url: String) {
            activity.findViewById<View>(R.id.offline_settings).performClick()
            val dialog = TestSite.shownDialogs().last() as AlertDialog
            assertEquals(activity.getString(R.string.manual_server_title), TestSite.dialogTitle(dialog))
            TestSite.views<EditText>(dialog.window!!.decorView).single().setText(url)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        manualServer("ftp://x")
        assertEquals(activity.getString(R.string.manual_server_invalid), ShadowToast.getTextOfLatestToast())
        assertNull(SiteRegistry.manualBase(context))

        // The stub is back: retry loads the home page.
        TestSite.useSources()
        activity.findViewById<View>(R.id.offline_retry).performClick()
        // Retry resolves on a worker thread, so the looper must run until the page load is
        // recorded.
        TestSite.waitFor { shadowOf(TestSite.webView(activity)).lastLoadedUrl != null }
        assertEquals(TestSite.stub.base() + "/", shadowOf(TestSite.webView(activity)).lastLoadedUrl)
        assertFalse(activity.findViewById<View>(R.id.offline_view).isShown)

        // The stub's base passes validation and is stored as the manual base.
        manualServer(TestSite.stub.base())
        assertEquals(TestSite.stub.base(), SiteRegistry.manualBase(context))
    }

    @Test
    fun directivesShowNoticeAndMaintenanceClearCookiesAndDropThePlayerBridge() {
        // A non-dismissible notice, a maintenance notice with a restore time, a logout and a
        // feature directive that turns the native player off.
        TestSite.serveConfig("""{"schema":1,"version":4,"issuedAt":"","expiresAt":"",
            "entries":[{"url":"{{base}}","kind":"domain","priority":1}],"sources":[],"directives":[
            {"id":"n","type":"notice","payload":{"text":"停机公告","dismissible":false}},
            {"id":"m","type":"maintenance","payload":{"text":"维护中","until":"23:00"}},
            {"id":"l","type":"logout"},
            {"id":"f","type":"feature","payload":{"native_player":false}}]}""")
        // The cookie is set before launch so its removal by the logout directive can be seen.
        CookieManager.getInstance().setCookie(TestSite.stub.base(), "uid=rich")
        val activity = TestSite.launch()
        assertEquals("停机公告", activity.findViewById<TextView>(R.id.notice_text).text)
        assertFalse(activity.findViewById<View>(R.id.notice_close).isShown)
        val maintenance = TestSite.shownDialogs().single { TestSite.dialogTitle(it) == activity.getString(R.string.maintenance_title) }
        assertEquals("维护中\n预计恢复时间：23:00", maintenance.findViewById<TextView>(android.R.id.message).text.toString())
        assertNull(CookieManager.getInstance().getCookie(TestSite.stub.base()))
        val web = shadowOf(TestSite.webView(activity))
        assertNotNull(web.getJavascriptInterface("NativePaywall"))
        // The flag was off when the bridges were first registered, so only the paywall bridge
        // exists.
        assertNull(web.getJavascriptInterface("NativePlayer"))
    }

    @Test
    fun downloadsAreRefusedAndBackTwiceWithNoHistoryExits() {
        val activity = TestSite.launch()
        // Any download start produces the refusal toast.
        shadowOf(TestSite.webView(activity)).downloadListener.onDownloadStart(TestSite.stub.base() + "/a.zip", "", "", "application/zip", 10)
        assertEquals(activity.getString(R.string.toast_download_unsupported), ShadowToast.getTextOfLatestToast())
        // With no web history, the first back press only shows the exit toast. The second, within
        // the window, finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(activity.getString(R.string.press_back_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
