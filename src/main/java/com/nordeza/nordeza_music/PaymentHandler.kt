/*
 * Routes payment requests from Dart to the WeChat or Alipay SDK according to the channel argument.
 * Alipay runs its blocking call on a single-thread executor, then posts the outcome to the main
 * thread both as a paymentResult call and as the reply to the pending result. WeChat only replies
 * "launched" once the request is handed off. The real outcome arrives later through the static
 * dispatchWechatResult, which forwards it to the handler most recently constructed.
 */
package com.nordeza.nordeza_music

import android.app.Activity
import android.os.Handler
import android.os.Looper

import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** 支付宝 + 微信支付处理器。
 *
 *  - 支付宝：本地运行 SDK 拿到结果；Dart `pay()` 异步调用，直接通过 Future 返回结果。
 *  - 微信：仅 [pay] 拉起微信（返回 Future）；真正的结果走 [MethodChannel] 的
 *    `paymentResult` 回调通知 Dart。
 */
class PaymentHandler(
    private val activity: Activity,
    private val channel: MethodChannel
) {

    companion object {
        /**
         * Written on construction and read from whichever thread delivers the WeChat callback.
         * While it is null, WeChat outcomes are dropped.
         */
        @Volatile
        private var active: PaymentHandler? = null

        /** 把微信回调派发给当前的处理器，再通知 Dart 端。 */
        fun dispatchWechatResult(errCode: Int) {
            active?.onWechatResp(errCode)
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Created and registered on the first WeChat payment, then reused by later ones.
     */
    private var wxApi: IWXAPI? = null

    init {
        active = this
    }

    /** 按渠道分派支付。微信返回 "launched" 仅表示已拉起；真实结果走 callback。 */
    fun pay(args: Map<String, Any?>, result: MethodChannel.Result) {
        // A missing or non-string channel yields null and is reported as UNSUPPORTED.
        when (val channelName = args["channel"] as? String) {
            "wechat" -> payWechat(args, result)
            "alipay" -> payAlipay(args, result)
            else -> result.error("UNSUPPORTED", "不支持的支付渠道: $channelName", null)
        }
    }

    /** 释放线程池。 */
    fun dispose() {
        // The identity check stops an older handler's dispose from clearing a newer handler's
        // registration.
        if (active === this) active = null
        executor.shutdownNow()
    }

    // ---------- 微信 ----------

    private fun payWechat(args: Map<String, Any?>, result: MethodChannel.Result) {
        val appId = args["appId"] as? String
        @Suppress("UNCHECKED_CAST")
        val params = args["params"] as? Map<String, Any?>
        if (appId.isNullOrEmpty() || params == null) {
            result.error("INVALID_ARGS", "缺少微信支付参数", null)
            return
        }
        val api = wxApi ?: WXAPIFactory.createWXAPI(activity, appId, true).apply {
            registerApp(appId)
            wxApi = this
        }
        if (!api.isWXAppInstalled) {
            result.error("WX_NOT_INSTALLED", "未安装微信", null)
            return
        }
        // 低于该版本的微信不支持支付
        if (api.wxAppSupportAPI < 553648128) {
            result.error("WX_UNSUPPORTED", "微信版本过低，请升级后再试", null)
            return
        }

        val req = PayReq().apply {
            // A missing or non-string value falls back: appid to the top-level appId, package to
            // "Sign=WXPay", signtype to "RSA", and the rest to an empty string.
            this.appId = params["appid"] as? String ?: appId
            partnerId = params["partnerid"] as? String ?: ""
            prepayId = params["prepayid"] as? String ?: ""
            packageValue = params["package"] as? String ?: "Sign=WXPay"
            nonceStr = params["noncestr"] as? String ?: ""
            timeStamp = params["timestamp"] as? String ?: ""
            sign = params["sign"] as? String ?: ""
            signType = params["signtype"] as? String ?: "RSA"
        }
        if (api.sendReq(req)) {
            // This only confirms the request reached WeChat. The outcome comes later through
            // onWechatResp.
            result.success("launched")
        } else {
            result.error("WX_SEND_FAILED", "拉起微信支付失败", null)
        }
    }

    fun onWechatResp(errCode: Int) {
        // Any code outside the three listed ones is kept as text, so -5 becomes "unknown(-5)".
        val outcome = when (errCode) {
            0 -> "ok"
            -1 -> "cancelled"
            -2 -> "failed"
            else -> "unknown($errCode)"
        }
        // MethodChannel calls must run on the platform main thread, so the invocation is posted to
        // the main looper.
        mainHandler.post {
            channel.invokeMethod(
                "paymentResult",
                mapOf("channel" to "wechat", "result" to outcome)
            )
        }
    }

    // ---------- 支付宝 ----------

    private fun payAlipay(args: Map<String, Any?>, result: MethodChannel.Result) {
        val orderString = args["orderString"] as? String
        if (orderString.isNullOrEmpty()) {
            result.error("INVALID_ARGS", "缺少支付宝订单串", null)
            return
        }
        // 支付宝 SDK 的 pay() 是阻塞调用，必须放在后台线程。
        executor.execute {
            try {
                val payResult: Any = PayTask(activity).pay(orderString, true)
                // Map entries are stringified, so a null value becomes "null". Any other result
                // type is parsed as text.
                val fields = if (payResult is Map<*, *>) {
                    payResult.entries.associate { it.key.toString() to it.value.toString() }
                } else {
                    parseRaw(payResult.toString())
                }
                val memo = fields["memo"] ?: ""
                val status = fields["resultStatus"] ?: ""
                // Unlisted statuses keep status and memo: "8000" with memo "x" gives "failed(8000
                // x)", and a missing status with no memo gives "failed( )".
                val outcome = when (status) {
                    "9000" -> "ok"
                    "6001" -> "cancelled"
                    "6002" -> "network_error"
                    "4000" -> "failed"
                    "5000" -> "duplicate"
                    else -> "failed($status $memo)"
                }
                // The same outcome is delivered twice, once as a paymentResult call and once as
                // the Future's value.
                mainHandler.post {
                    channel.invokeMethod(
                        "paymentResult",
                        mapOf("channel" to "alipay", "result" to outcome)
                    )
                    result.success(outcome)
                }
            } catch (e: Exception) {
                // The exception path only fails the Future and sends no paymentResult.
                mainHandler.post {
                    result.error("ALIPAY_ERROR", e.message ?: "支付宝调用异常", null)
                }
            }
        }
    }

    /** 把 `resultStatus=9000;memo=xxx;result=...` 解析成 Map（兜底路径）。 */
    private fun parseRaw(raw: String): Map<String, String> {
        // Segments are split on ';' and kept only when '=' appears after the first character. For
        // example, ` memo="ok" ` becomes memo to ok with spaces and quotes trimmed. A repeated key
        // keeps its last value.
        val out = mutableMapOf<String, String>()
        for (pair in raw.split(";")) {
            val idx = pair.indexOf('=')
            if (idx > 0) {
                out[pair.substring(0, idx).trim()] =
                    pair.substring(idx + 1).trim().trim('"')
            }
        }
        return out
    }
}
