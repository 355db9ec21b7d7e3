// Plain device stand-in for the system OAID provider that MainActivity reaches by reflection: it
// gives this device's advertising id, made once and then kept.
package com.android.id.impl

import android.content.Context
import java.util.UUID

class IdProviderImpl {
    fun getOAID(context: Context): String {
        val prefs = context.getSharedPreferences("device_oaid", Context.MODE_PRIVATE)
        return prefs.getString("oaid", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("oaid", it).apply() }
    }
}
