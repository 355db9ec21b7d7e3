package com.nordeza.nordeza_music

import com.android.billingclient.api.ProductDetails

import kotlin.reflect.KTypeProjection

class SwitchFunction(val kind: Int, val target: Any) : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        // Kind 0 goes to billing and every other kind renders a type projection as text.
        // Mismatched types throw ClassCastException.
        return when (kind) {
            0 -> BillingHandler.launchBillingFlowWithDetails(target as BillingHandler, item as ProductDetails)
            else -> (item as KTypeProjection).toString()
        }
    }
}
