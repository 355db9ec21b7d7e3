package com.nordeza.nordeza_music

import android.content.pm.PackageInfo
import com.nordeza.nordeza_music.wxapi.WXPayEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    /**
     * Registers a package with the given version code, so the app's package checks see it
     * installed.
     */
    private fun install(packageName: String, versionCode: Long = 1) =
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .installPackage(PackageInfo().apply { this.packageName = packageName; longVersionCode = versionCode })

    private val wechatPay = mapOf("channel" to "wechat", "appId" to "wx0001", "params" to mapOf("prepayid" to "p1", "sign" to "s"))

    @Test
    fun googlePlayPurchaseEndsUnpaid() {
        val dart = Dart { install("com.google.android.gms") }
        assertEquals(null, dart.call("method", "launchBilling", mapOf("productId" to "premium_year")).value)
        assertTrue(dart.runUntil { dart.sent("paymentResult").isNotEmpty() })
        assertEquals(mapOf("channel" to "google_play", "productId" to "premium_year", "result" to "cancelled"), dart.sent("paymentResult").single())
    }

    @Test
    fun withoutPlayServicesThereIsNoBilling() {
        val dart = Dart()
        assertEquals("success null", dart.call("plugins.flutter.io/in_app_purchase", "startConnection").let { "${it.kind} ${it.value}" })
        dart.call("method", "launchBilling", mapOf("productId" to "premium_year"))
        dart.runUntil(200) { false }
        assertTrue(dart.sent("paymentResult").isEmpty())
    }

    @Test
    fun alipayRepliesAndSendsItsUnpaidOutcome() {
        val dart = Dart()
        assertEquals("cancelled", dart.call("method", "pay", mapOf("channel" to "alipay", "orderString" to "app_id=1&sign=x")).value)
        assertEquals(mapOf("channel" to "alipay", "result" to "cancelled"), dart.sent("paymentResult").single())
    }

    @Test
    fun wechatLaunchesAndItsResultComesBackThroughTheEntryActivity() {
        // A version code above the 0x20000000 that the last test refuses.
        val dart = Dart { install("com.tencent.mm", versionCode = 0x28000000) }
        assertEquals("launched", dart.call("method", "pay", wechatPay).value)
        val entry = shadowOf(dart.activity.application).nextStartedActivity
        assertEquals(WXPayEntryActivity::class.java.name, entry.component!!.className)
        val activity = Robolectric.buildActivity(WXPayEntryActivity::class.java, entry).setup().get()
        // The entry activity finishes as soon as it is set up with the started intent.
        assertTrue(activity.isFinishing)
        assertTrue(dart.runUntil { dart.sent("paymentResult").isNotEmpty() })
        assertEquals(mapOf("channel" to "wechat", "result" to "cancelled"), dart.sent("paymentResult").single())
    }

    @Test
    fun payRejectsWhatItCannotPay() {
        val dart = Dart()
        fun pay(args: Map<String, Any>?) = dart.call("method", "pay", args).toString()
        // Checks run in this order: missing arguments, unknown channel, a missing orderString or
        // params, the WeChat app missing, then its version too low.
        assertEquals("error INVALID_ARGS", pay(null))
        assertEquals("error UNSUPPORTED", pay(mapOf("channel" to "paypal")))
        assertEquals("error INVALID_ARGS", pay(mapOf("channel" to "alipay")))
        assertEquals("error INVALID_ARGS", pay(mapOf("channel" to "wechat", "appId" to "wx0001")))
        assertEquals("error WX_NOT_INSTALLED", pay(wechatPay))
        install("com.tencent.mm", versionCode = 0x20000000)
        assertEquals("error WX_UNSUPPORTED", pay(wechatPay))
        assertTrue(dart.sent("paymentResult").isEmpty())
    }
}
