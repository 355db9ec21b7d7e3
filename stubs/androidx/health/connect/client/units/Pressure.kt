// Stand-in for Health Connect's pressure unit (not served here).
package androidx.health.connect.client.units

class Pressure private constructor(val inMillimetersOfMercury: Double) {
    companion object {
        fun millimetersOfMercury(value: Double) = Pressure(value)
    }
}
