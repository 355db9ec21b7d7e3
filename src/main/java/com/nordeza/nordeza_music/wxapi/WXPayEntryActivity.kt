/*
 * Receives WeChat Pay's result intent, forwards the payment outcome code and closes at once
 * without showing anything.
 */
package com.nordeza.nordeza_music.wxapi

import android.app.Activity
import android.os.Bundle
import com.nordeza.nordeza_music.PaymentHandler
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/** 微信支付回调入口（类名与包名由微信规定）：把支付结果交给 PaymentHandler 后关闭。 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // appId 由 MainActivity 的 "pay" 保存
        val appId = getSharedPreferences("wx_pay", MODE_PRIVATE).getString("app_id", null)
        // handleIntent passes the decoded response to onResp on this activity.
        WXAPIFactory.createWXAPI(this, appId, true).handleIntent(intent, this)
        finish()
    }

    override fun onResp(resp: BaseResp) {
        // Other response types are ignored; only errCode is passed on.
        if (resp is PayResp) PaymentHandler.dispatchWechatResult(resp.errCode)
    }
}
