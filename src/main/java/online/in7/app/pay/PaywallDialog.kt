/*
 * Builds and shows a paywall dialog whose content comes from a JSON payload: a traffic
 * confirmation, a login prompt, or purchase options. Each button either starts a background
 * request or opens a page. When a request finishes, the code returns to the UI thread and then
 * dismisses and calls onPaid, opens a URL through onOpenUrl, or shows a separate error dialog. A
 * shared busy flag stops pay, confirm and point requests from running twice. dismiss clears the
 * held dialog so that a later show builds a fresh one.
 */
package online.in7.app.pay

import android.app.Activity
import android.graphics.Typeface
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import java.net.URLEncoder
import java.util.Locale

import online.in7.app.R

import org.json.JSONObject

/**
 * 支付墙对话框。
 *
 * 由 [payload] 驱动，按 actions 决定展示哪些操作：
 * 支付宝 / 积分 / 购买卡密 / 取消。支付成功后回调 [onPaid]。
 *
 * [onOpenUrl] 接收需要跳转打开的绝对地址（登录、积分点播、购买卡密）。
 */
class PaywallDialog(
    private val activity: Activity,
    private val payload: JSONObject,
    private val videoKey: String,
    private val onPaid: () -> Unit,
    private val onOpenUrl: (String) -> Unit,
) {
    /**
     * Set only while the dialog is shown. show checks it to avoid stacking a second copy, and
     * dismiss sets it back to null.
     */
    private var dialog: AlertDialog? = null
    /**
     * True while a pay, confirm or point request is in flight. It is read and written only on the
     * UI thread, so repeat taps return early.
     */
    private var busy = false

    fun show() {
        if (dialog?.isShowing == true) return

        // Missing fields fall back to false or 0. An empty payload therefore lands in the purchase
        // branch, where only buy-card and cancel appear.
        val needConfirm = payload.optBoolean("needConfirm", false)
        val loginRequired = payload.optBoolean("loginRequired", false)
        val anonymous = payload.optBoolean("anonymous", false)
        val videoMb = payload.optInt("videoMb", 0)
        val remainingMb = payload.optInt("remainingMb", 0)
        val cashFen = payload.optInt("cashFen", 0)
        val pointBalance = payload.optInt("pointBalance", 0)
        val actions = payload.optJSONObject("actions")

        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(8))
        }

        val title = TextView(activity).apply {
            textSize = 17f
            setTypeface(typeface, Typeface.BOLD)
        }
        val info = TextView(activity).apply {
            textSize = 14f
            setPadding(0, dp(8), 0, dp(4))
        }
        layout.addView(title)
        layout.addView(info)

        // Branch order matters: needConfirm wins over loginRequired, and both win over the
        // purchase options.
        when {
            needConfirm -> {
                title.text = activity.getString(R.string.paywall_confirm_title, videoMb)
                info.text = activity.getString(R.string.paywall_confirm_info, remainingMb)
                addButton(layout, activity.getString(R.string.paywall_confirm_ok)) { confirm() }
                addButton(layout, activity.getString(R.string.paywall_cancel)) { dismiss() }
            }
            loginRequired -> {
                title.text = activity.getString(R.string.paywall_need_login_title)
                info.text = activity.getString(R.string.paywall_need_login_info)
                addButton(layout, activity.getString(R.string.paywall_login)) {
                    openNav("login", "loginUrl", "/EmailLogOn")
                }
                addButton(layout, activity.getString(R.string.paywall_cancel)) { dismiss() }
            }
            else -> {
                title.text = activity.getString(
                    if (anonymous) R.string.paywall_anonymous_title else R.string.paywall_no_traffic_title,
                )
                info.text = if (anonymous) {
                    activity.getString(R.string.paywall_anonymous_info)
                } else {
                    activity.getString(R.string.paywall_traffic_info, videoMb, remainingMb)
                }
                val canCash = action(actions, "cash", cashFen > 0)
                // By default, points need a signed-in user, a price, and a balance that covers the
                // whole price.
                val canPoint = action(actions, "pointPlay", !anonymous && cashFen > 0 && pointBalance * 100 >= cashFen)
                val canCard = action(actions, "buyCard", true)
                if (canCash) {
                    addButton(layout, activity.getString(R.string.paywall_alipay, fenToYuan(cashFen))) { pay() }
                }
                if (canPoint) {
                    addButton(layout, activity.getString(R.string.paywall_points)) { payWithPoints() }
                }
                if (canCard) {
                    addButton(layout, activity.getString(R.string.paywall_buy_card)) {
                        openNav("buyCard", "cardCashUrl", "/CardBag")
                    }
                }
                addButton(layout, activity.getString(R.string.paywall_cancel)) { dismiss() }
            }
        }

        dialog = AlertDialog.Builder(activity)
            .setView(layout)
            .create()
        dialog?.show()
    }

    /**
     * An explicit actions entry overrides the computed default. For example, {"cash":false} hides
     * the Alipay button even when cashFen is 500. With actions null or the key absent, the default
     * stands.
     */
    private fun action(actions: JSONObject?, key: String, default: Boolean): Boolean =
        if (actions == null) default else if (actions.has(key)) actions.optBoolean(key, default) else default

    private fun addButton(layout: LinearLayout, text: String, onClick: () -> Unit) {
        val button = Button(activity).apply {
            this.text = text
            setOnClickListener { onClick() }
        }
        // Buttons fill the width and stack under the text with a 6dp gap, in the order they are
        // added.
        layout.addView(
            button,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(6) },
        )
    }

    private fun pay() {
        if (busy) return
        busy = true
        toast(R.string.paywall_paying)
        Thread {
            // A payApiUrl from the payload wins. Otherwise the video key is URL-encoded into the
            // default path.
            val path = payload.optString("payApiUrl").ifBlank {
                "/api/pay/alipay/apppay?key=" + URLEncoder.encode(videoKey, "UTF-8")
            }
            // A failed request or bad JSON becomes null here. That leaves orderString empty, so
            // the failure dialog is shown below.
            val text = runCatching { SiteHttp.post(path) }.getOrNull()
            val data = runCatching { text?.let { JSONObject(it) } }.getOrNull()
            val orderString = data?.optString("orderString").orEmpty()
            val errorMessage = data?.optString("error").orEmpty()

            activity.runOnUiThread {
                // busy is cleared before Alipay launches, so the paywall accepts taps again while
                // the Alipay result is pending.
                busy = false
                if (orderString.isBlank()) {
                    // A server error field is shown as is; otherwise the generic pay-failed text
                    // is used.
                    failed(errorMessage.ifBlank { activity.getString(R.string.paywall_pay_failed) })
                    return@runOnUiThread
                }
                // On success the paywall closes before onPaid runs. Every other status is turned
                // into a message by payFailMessage.
                AlipayLauncher.pay(activity, orderString) { success, status, memo ->
                    if (success) {
                        dismiss()
                        toast(R.string.paywall_paid)
                        onPaid()
                    } else {
                        failed(payFailMessage(status, memo))
                    }
                }
            }
        }.start()
    }

    private fun confirm() {
        if (busy) return
        // Without a confirmUrl nothing is sent and busy stays false.
        val path = payload.optString("confirmUrl")
        if (path.isBlank()) {
            failed(activity.getString(R.string.paywall_confirm_failed))
            return
        }
        busy = true
        Thread {
            val text = runCatching { SiteHttp.post(path) }.getOrNull()
            // A missing or unparsable response yields false, so only an explicit allowed true
            // continues playback.
            val allowed = runCatching { JSONObject(text ?: "").optBoolean("allowed", false) }.getOrDefault(false)
            activity.runOnUiThread {
                busy = false
                if (allowed) {
                    dismiss()
                    onPaid()
                } else {
                    failed(activity.getString(R.string.paywall_confirm_failed))
                }
            }
        }.start()
    }

    private fun payWithPoints() {
        if (busy) return
        busy = true
        toast(R.string.paywall_point_paying)
        Thread {
            // This endpoint is fixed. The payload only supplies the pointPlayUrl fallback used
            // when the request or parse fails.
            val path = "/api/v2/pay/point/play?key=" + URLEncoder.encode(videoKey, "UTF-8")
            val text = runCatching { SiteHttp.post(path) }.getOrNull()
            val data = runCatching { text?.let { JSONObject(it) } }.getOrNull()
            activity.runOnUiThread {
                busy = false
                if (data == null) {
                    // 请求或解析失败：回退到载荷里的积分支付页。
                    val fallback = payload.optString("pointPlayUrl")
                    if (fallback.isNotBlank()) openUrl(fallback) else failed(activity.getString(R.string.paywall_point_failed))
                    return@runOnUiThread
                }
                if (data.optBoolean("allowed", false)) {
                    dismiss()
                    toast(R.string.paywall_paid)
                    onPaid()
                } else {
                    val err = data.optString("error")
                    val message = when {
                        // A shortage message is rebuilt from the response fields. For example,
                        // requiredFen 300 and pointBalance 1.5 fill the resource with 3.00 and
                        // 1.5.
                        err.contains("积分不足") -> activity.getString(
                            R.string.paywall_point_lack,
                            fenToYuan(data.optInt("requiredFen", 0)),
                            data.optDouble("pointBalance", 0.0),
                        )
                        // Any other server error text is shown verbatim.
                        err.isNotBlank() -> err
                        else -> activity.getString(R.string.paywall_point_failed)
                    }
                    failed(message)
                }
            }
        }.start()
    }

    private fun openUrl(path: String) {
        // A blank path is ignored and the dialog stays open. Otherwise the dialog closes first,
        // and the path is made absolute before it is handed to onOpenUrl.
        if (path.isBlank()) return
        dismiss()
        onOpenUrl(SiteHttp.absolute(path))
    }

    /** 优先用载荷里的旧字段；没有则从 /api/v2/nav 取地址，再拿不到就用 [fallback]。 */
    private fun openNav(route: String, legacyField: String, fallback: String) {
        val legacy = payload.optString(legacyField)
        if (legacy.isNotBlank()) {
            openUrl(legacy)
            return
        }
        // The nav lookup runs off the UI thread. A failed request, bad JSON or a blank route all
        // end at the fallback path.
        Thread {
            val text = runCatching { SiteHttp.get("/api/v2/nav") }.getOrNull()
            val target = runCatching { JSONObject(text ?: "").optString(route) }.getOrDefault("")
            activity.runOnUiThread { openUrl(target.ifBlank { fallback }) }
        }.start()
    }

    fun dismiss() {
        // With no dialog held, this only clears the field again.
        dialog?.dismiss()
        dialog = null
    }

    private fun failed(message: String) {
        // The error dialog is separate from the paywall, which stays open behind it for another
        // attempt.
        AlertDialog.Builder(activity)
            .setTitle(R.string.paywall_failed_title)
            .setMessage(message)
            .setPositiveButton(R.string.paywall_ok, null)
            .show()
    }

    /** 把支付宝原始错误码翻译成对用户可读的说明。 */
    private fun payFailMessage(status: String, memo: String): String = when (status) {
        "6001" -> activity.getString(R.string.paywall_pay_cancelled)
        "6002" -> activity.getString(R.string.paywall_pay_network)
        "4000" -> activity.getString(R.string.paywall_pay_rejected)
        else -> if (memo.isBlank()) {
            // Unmapped codes show Alipay's memo; when that is blank, a generic text that includes
            // the raw status is shown instead.
            activity.getString(R.string.paywall_pay_unknown, status)
        } else {
            memo
        }
    }

    private fun toast(resId: Int) {
        Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show()
    }

    /**
     * Locale.US keeps a dot as the decimal separator, so 1999 becomes 19.99.
     */
    private fun fenToYuan(fen: Int): String = String.format(Locale.US, "%.2f", fen / 100.0)

    /**
     * Scales density-independent pixels by screen density and truncates; for example, 20 at
     * density 2.75 gives 55.
     */
    private fun dp(value: Int): Int =
        (value * activity.resources.displayMetrics.density).toInt()

    private companion object {
        const val TAG = "PaywallDialog"
    }
}
