/*
 * Starts an Alipay payment off the main thread and returns a success flag, the raw status and the
 * memo to the caller on the UI thread.
 */
package online.in7.app.pay

import android.app.Activity
import android.util.Log

import com.alipay.sdk.app.PayTask

object AlipayLauncher {
    private const val TAG = "AlipayPay"
    private const val STATUS_SUCCESS = "9000"

    fun pay(activity: Activity, orderString: String, onResult: (success: Boolean, status: String, memo: String) -> Unit) {
        // payV2 blocks until Alipay finishes, so it runs on its own thread. A thrown exception
        // becomes a synthetic failure result, so the callback still fires exactly once.
        Thread {
            val result = try {
                PayTask(activity).payV2(orderString, true)
            } catch (error: Exception) {
                Log.w(TAG, "payV2 失败", error)
                mapOf("resultStatus" to "9001", "memo" to (error.message ?: "唤起支付宝失败"))
            }

            val status = result["resultStatus"] ?: ""
            val memo = result["memo"] ?: ""
            Log.i(TAG, "payV2 result status=$status memo=$memo")

            activity.runOnUiThread {
                // Only status 9000 counts as success. Anything else, including a missing status
                // read as empty, reports false.
                onResult(status == STATUS_SUCCESS, status, memo)
            }
        }.start()
    }
}
