// Plain stand-in for the Alipay SDK's PayTask (the SDK and its payment service are not served
// here). Nothing is paid: every payment ends as cancelled by the user, in the SDK's result form.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(@Suppress("UNUSED_PARAMETER") activity: Activity) {
    /** Blocks like the SDK, then answers unpaid. */
    fun pay(orderInfo: String, isShowPayLoading: Boolean): String =
        "resultStatus=6001;memo=用户取消;result="
}
