/*
 * Stand-in for Alipay's SDK class com.alipay.sdk.app.PayTask. Paying needs Alipay's own app and
 * service, which cannot be reached here, and billing is not rebuilt: every payment answers
 * unpaid, as a user who backs out of Alipay would (resultStatus 6001).
 */
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity) {

    fun payV2(orderString: String, showLoading: Boolean): Map<String, String> =
        mapOf("resultStatus" to "6001", "memo" to "用户中途取消", "result" to "")
}
