/*
 * Buys one-time Google Play products for the Flutter side and reports each outcome back over the
 * MethodChannel. start() opens the BillingClient connection. launchBillingFlow queries the
 * product's details asynchronously and hands the first match to SwitchFunction(0, this); a query
 * that finds nothing reports straight away. The purchase outcome arrives later in
 * onPurchasesUpdated. Every outcome goes through report, which posts to the main looper and tags
 * it with the productId field, the value from the most recent launchBillingFlow call.
 */
package com.nordeza.nordeza_music

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams

import io.flutter.plugin.common.MethodChannel

/** Google Play Billing 桥接：查询商品详情后拉起购买，结果经 `paymentResult` 通知 Dart。 */
class BillingHandler(
    private val activity: Activity,
    private val channel: MethodChannel
) : PurchasesUpdatedListener {

    companion object {
        /** 商品详情到达后经 SwitchFunction(0, handler) 调用，拉起购买界面。 */
        fun launchBillingFlowWithDetails(handler: BillingHandler, details: ProductDetails): BillingResult {
            // Wraps the single ProductDetails in a one-item list, the form BillingFlowParams
            // takes.
            val params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build()
                ))
                .build()
            // The returned BillingResult only says whether the purchase screen could open; the
            // purchase outcome itself reaches onPurchasesUpdated.
            return handler.client.launchBillingFlow(handler.activity, params)
        }
    }

    /**
     * Registers this handler as the purchase listener, so every purchase update from this client
     * lands in onPurchasesUpdated.
     */
    private val client = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var productId = ""

    fun start() {
        // Setup results are only logged; no field records whether the connection is ready.
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Log.i("Nordeza", "Billing 连接结果 code=${billingResult.responseCode}")
            }
            override fun onBillingServiceDisconnected() {
                Log.w("Nordeza", "Billing 连接断开")
            }
        })
    }

    /** 先查询商品详情，到达后拉起购买；查不到商品时直接回报失败。 */
    fun launchBillingFlow(productId: String) {
        // Kept so report can attach the id to results that arrive later; a second call before the
        // first finishes replaces it.
        this.productId = productId
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
        client.queryProductDetailsAsync(params) { billingResult, detailsList ->
            val details = detailsList.firstOrNull()
            // With an empty details list the query's response code is reported, e.g. code 4 gives
            // failed(4).
            if (details != null) SwitchFunction(0, this)(details) else report("failed(${billingResult.responseCode})")
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        report(when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> "ok"
            BillingClient.BillingResponseCode.USER_CANCELED -> "cancelled"
            else -> "failed(${billingResult.responseCode})"
        })
    }

    private fun report(outcome: String) {
        // invokeMethod must run on the main thread.
        mainHandler.post {
            channel.invokeMethod(
                "paymentResult",
                mapOf("channel" to "google_play", "productId" to productId, "result" to outcome)
            )
        }
    }

    /** 断开 Billing 连接。 */
    fun dispose() {
        client.endConnection()
    }
}
