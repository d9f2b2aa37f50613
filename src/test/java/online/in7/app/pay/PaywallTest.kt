/*
 * Drives the paywall that a site page opens through the NativePaywall JavaScript interface, on
 * MainActivity showing the site's video page. The tests check which buttons each payload produces
 * and what each button does: traffic confirmation, the login and card pages, Alipay through
 * PayTask and point payment. A failed request opens a separate error dialog over the paywall. The
 * uid cookie picks the stub account being charged, and every successful action closes the paywall
 * and reloads the WebView exactly once.
 */
package online.in7.app.pay

import android.app.Dialog
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import android.webkit.CookieManager
import com.alipay.sdk.app.PayTask
import online.in7.app.MainActivity
import online.in7.app.R
import online.in7.app.StubSiteRule
import online.in7.app.TestSite
import online.in7.app.web.PaywallBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Test-only: Alipay answering paid. The stand-in in stubs/ always answers unpaid. */
@Implements(PayTask::class)
class PaidPayTask {
    /**
     * Used only by a test that lists this class in its shadows; the returned map is what the app
     * reads back as the payment result.
     */
    @Implementation
    fun payV2(orderString: String, showLoading: Boolean): Map<String, String> = mapOf("resultStatus" to "9000", "memo" to "")
}

@RunWith(RobolectricTestRunner::class)
class PaywallTest {
    private lateinit var activity: MainActivity

    @get:Rule
    val site = StubSiteRule()

    @Before
    fun setUp() {
        // Each test starts on the site's video page, which has the NativePaywall interface
        // registered.
        activity = TestSite.openPage("/video.html")
    }

    /** A site page calls NativePaywall.showPaywall(payload, key); returns the paywall's dialog. */
    private fun paywall(uid: String?, payload: String, key: String = "v1"): Dialog {
        // The cookie selects the stub account the requests act for. With null, no cookie is set by
        // this call.
        if (uid != null) CookieManager.getInstance().setCookie(TestSite.stub.base(), "uid=$uid")
        val bridge = shadowOf(TestSite.webView(activity)).getJavascriptInterface("NativePaywall") as PaywallBridge
        // showPaywall is expected to return true even for a payload that is not JSON, which the
        // last check of showPicksButtonsByPayload relies on.
        assertTrue(bridge.showPaywall(payload, key))
        // Running the main looper lets the posted dialog show before shownDialogs is read.
        shadowOf(Looper.getMainLooper()).idle()
        // When a payload is dropped, no new dialog appears, so this returns the previous dialog.
        return TestSite.shownDialogs().last()
    }

    private fun buttons(dialog: Dialog): List<String> = allButtons(dialog).map { it.text.toString() }

    private fun allButtons(dialog: Dialog): List<Button> =
        TestSite.views<Button>(dialog.window!!.decorView).filter { it.text.isNotEmpty() }

    private fun click(dialog: Dialog, text: String) {
        // single fails the test unless exactly one button carries this label.
        allButtons(dialog).single { it.text == text }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Counts WebView.reload calls, which is how a successful payment or confirmation shows up.
     */
    private fun reloads() = shadowOf(TestSite.webView(activity)).reloadInvocations

    /** Waits for the error dialog that a failed request opens over the paywall; returns its message. */
    private fun failureMessage(): String {
        // The error dialog can appear only after a background request finishes, hence the wait.
        // Taking the last dialog with that title skips earlier error dialogs that are still open.
        TestSite.waitFor { TestSite.shownDialogs().any { TestSite.dialogTitle(it) == activity.getString(R.string.paywall_failed_title) } }
        val failed = TestSite.shownDialogs().last { TestSite.dialogTitle(it) == activity.getString(R.string.paywall_failed_title) }
        return failed.findViewById<TextView>(android.R.id.message).text.toString()
    }

    private fun s(id: Int, vararg args: Any) = activity.getString(id, *args)

    @Test
    fun showPicksButtonsByPayload() {
        // needConfirm outranks loginRequired, leaving only confirm and cancel.
        assertEquals(listOf(s(R.string.paywall_confirm_ok), s(R.string.paywall_cancel)),
            buttons(paywall(null, """{"needConfirm":true,"loginRequired":true,"videoMb":120}""")))
        // loginRequired hides the price options and offers only login.
        assertEquals(listOf(s(R.string.paywall_login), s(R.string.paywall_cancel)),
            buttons(paywall(null, """{"loginRequired":true,"cashFen":300}""")))
        // The Alipay label shows cashFen as yuan with two decimals (300 → "3.00"). A balance of 3
        // points against 300 fen adds the points button, and 2 points against 250 fen does not.
        assertEquals(listOf(s(R.string.paywall_alipay, "3.00"), s(R.string.paywall_points), s(R.string.paywall_buy_card), s(R.string.paywall_cancel)),
            buttons(paywall(null, """{"cashFen":300,"pointBalance":3}""")))
        assertEquals(listOf(s(R.string.paywall_alipay, "2.50"), s(R.string.paywall_buy_card), s(R.string.paywall_cancel)),
            buttons(paywall(null, """{"cashFen":250,"pointBalance":2}""")))
        // anonymous hides the points button even with 9 points.
        assertEquals(listOf(s(R.string.paywall_alipay, "3.00"), s(R.string.paywall_buy_card), s(R.string.paywall_cancel)),
            buttons(paywall(null, """{"anonymous":true,"cashFen":300,"pointBalance":9}""")))
        // The actions object switches buttons off explicitly, here cash and card purchase.
        assertEquals(listOf(s(R.string.paywall_points), s(R.string.paywall_cancel)),
            buttons(paywall(null, """{"cashFen":300,"pointBalance":9,"actions":{"cash":false,"buyCard":false}}""")))
        // An empty payload still offers card purchase and cancel.
        assertEquals(listOf(s(R.string.paywall_buy_card), s(R.string.paywall_cancel)), buttons(paywall(null, "{}")))
        // A payload that is not JSON is dropped.
        val shown = TestSite.shownDialogs().size
        paywall(null, "not json")
        assertEquals(shown, TestSite.shownDialogs().size)
    }

    @Test
    fun trafficConfirmationWithAndWithoutTraffic() {
        val payload = """{"needConfirm":true,"videoMb":120,"remainingMb":1000,"confirmUrl":"/api/v2/traffic/confirm?key=v1"}"""
        val ok = paywall("rich", payload)
        click(ok, s(R.string.paywall_confirm_ok))
        TestSite.waitFor { !ok.isShowing }
        assertEquals(1, reloads())
        // Confirming charges the rich account, whose traffic then reads 880 MB.
        assertEquals(880L, TestSite.stub.account("rich")["trafficMb"])

        // The poor account's confirmation fails, so the error dialog appears and the reload count
        // stays at 1.
        click(paywall("poor", payload), s(R.string.paywall_confirm_ok))
        assertEquals(s(R.string.paywall_confirm_failed), failureMessage())
        assertEquals(1, reloads())

        // A confirmUrl on another host (localhost, not the site's 127.0.0.1) gets no site cookie.
        TestSite.shownDialogs().forEach { it.dismiss() }
        click(paywall("rich", payload.replace("/api", TestSite.stub.base().replace("127.0.0.1", "localhost") + "/api")), s(R.string.paywall_confirm_ok))
        assertEquals(s(R.string.paywall_confirm_failed), failureMessage())
        // The rich account's traffic is unchanged, so no charge reached it without the cookie.
        assertEquals(880L, TestSite.stub.account("rich")["trafficMb"])
    }

    @Test
    fun loginButtonLoadsTheNavLoginPage() {
        click(paywall(null, """{"loginRequired":true}"""), s(R.string.paywall_login))
        // The login button loads the login page with the X-Client-Type header, just as in-app
        // links get.
        TestSite.waitFor { shadowOf(TestSite.webView(activity)).lastLoadedUrl == TestSite.stub.base() + "/EmailLogOn" }
        assertEquals("App_Web", shadowOf(TestSite.webView(activity)).lastAdditionalHttpHeaders["X-Client-Type"])
    }

    @Test
    fun alipayGetsAnOrderAndTheStandInAnswersCancelled() {
        // Without PaidPayTask, the SDK answer is shown as cancelled and nothing reloads.
        click(paywall("rich", """{"cashFen":300}"""), s(R.string.paywall_alipay, "3.00"))
        assertEquals(s(R.string.paywall_pay_cancelled), failureMessage())
        assertEquals(0, reloads())
        // An unknown video gets the stub's error instead of an order.
        click(paywall("rich", """{"cashFen":300}""", key = "nope"), s(R.string.paywall_alipay, "3.00"))
        // The first error dialog is still open, so this waits for a second one. Its message is the
        // text the site returned for the unknown key.
        TestSite.waitFor { TestSite.shownDialogs().count { TestSite.dialogTitle(it) == s(R.string.paywall_failed_title) } == 2 }
        assertEquals("视频不存在", TestSite.shownDialogs().last().findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    @Config(shadows = [PaidPayTask::class], instrumentedPackages = ["com.alipay.sdk.app"])
    fun alipayPaidClosesAndReloads() {
        val dialog = paywall("rich", """{"cashFen":300}""")
        click(dialog, s(R.string.paywall_alipay, "3.00"))
        TestSite.waitFor { !dialog.isShowing }
        assertEquals(1, reloads())
    }

    @Test
    fun pointsPayTakesPointsOrShowsTheShortage() {
        val dialog = paywall("rich", """{"cashFen":300,"pointBalance":50}""")
        click(dialog, s(R.string.paywall_points))
        TestSite.waitFor { !dialog.isShowing }
        assertEquals(1, reloads())
        // After paying the 300-fen video with points, the rich account reads 47.0 points.
        assertEquals(47.0, TestSite.stub.account("rich")["points"])

        // pointPlay true forces the points button despite a balance of 1. The shortage message is
        // then filled with "3.00" and 1.5.
        click(paywall("poor", """{"cashFen":300,"pointBalance":1,"actions":{"pointPlay":true}}"""), s(R.string.paywall_points))
        assertEquals(s(R.string.paywall_point_lack, "3.00", 1.5), failureMessage())
    }

    @Test
    fun buyCardLoadsTheNavCardPageAndCancelCloses() {
        val dialog = paywall(null, """{"cashFen":300}""")
        click(dialog, s(R.string.paywall_buy_card))
        TestSite.waitFor { shadowOf(TestSite.webView(activity)).lastLoadedUrl == TestSite.stub.base() + "/CardBag" }
        // Card purchase loads the card page and closes the paywall.
        assertFalse(dialog.isShowing)

        val other = paywall(null, """{"cashFen":300}""")
        click(other, s(R.string.paywall_cancel))
        // Cancel closes the paywall at once, with no request and no wait.
        assertFalse(other.isShowing)
    }
}
