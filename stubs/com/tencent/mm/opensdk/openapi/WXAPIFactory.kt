// Plain stand-in for the WeChat SDK's factory (the SDK and the WeChat app are not served here).
// Installation and API level are read from the installed com.tencent.mm package. Nothing is paid:
// a pay request comes back, as WeChat sends it, to the app's wxapi.WXPayEntryActivity, carrying a
// response whose errCode is -1 (cancelled).
package com.tencent.mm.opensdk.openapi

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp

object WXAPIFactory {
    private const val EXTRA_PAY_ERR_CODE = "wx_pay_err_code"

    fun createWXAPI(context: Context, appId: String?, checkSignature: Boolean): IWXAPI = object : IWXAPI {
        private fun wechat() = try {
            context.packageManager.getPackageInfo("com.tencent.mm", 0)
        } catch (_: PackageManager.NameNotFoundException) { null }

        override val isWXAppInstalled get() = wechat() != null
        override val wxAppSupportAPI get() = wechat()?.longVersionCode?.toInt() ?: 0

        override fun registerApp(appId: String) = true

        override fun sendReq(req: BaseReq): Boolean {
            if (req !is PayReq || !isWXAppInstalled) return false
            context.startActivity(Intent().setClassName(context.packageName, "${context.packageName}.wxapi.WXPayEntryActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_PAY_ERR_CODE, -1))
            return true
        }

        override fun handleIntent(intent: Intent, handler: IWXAPIEventHandler): Boolean {
            if (!intent.hasExtra(EXTRA_PAY_ERR_CODE)) return false
            handler.onResp(PayResp().apply { errCode = intent.getIntExtra(EXTRA_PAY_ERR_CODE, -1) })
            return true
        }
    }
}
