// Stand-in for Health Connect's record types (not served here): the records HealthHandler reads
// and writes, with the values it uses.
package androidx.health.connect.client.records

import androidx.health.connect.client.units.Pressure
import java.time.Instant
import java.time.ZoneOffset

interface Record

interface InstantRecord : Record {
    val time: Instant
}

interface IntervalRecord : Record {
    val startTime: Instant
    val endTime: Instant
}

/**
 * Unlike Health Connect's records, these constructors check no values or time order and take no
 * metadata.
 */
class HeartRateRecord(
    override val startTime: Instant,
    val startZoneOffset: ZoneOffset?,
    override val endTime: Instant,
    val endZoneOffset: ZoneOffset?,
    val samples: List<Sample>
) : IntervalRecord {
    class Sample(val time: Instant, val beatsPerMinute: Long)
}

class HeartRateVariabilityRmssdRecord(
    override val time: Instant,
    val zoneOffset: ZoneOffset?,
    val heartRateVariabilityMillis: Double
) : InstantRecord

class SleepSessionRecord(
    override val startTime: Instant,
    val startZoneOffset: ZoneOffset?,
    override val endTime: Instant,
    val endZoneOffset: ZoneOffset?
) : IntervalRecord

class BloodPressureRecord(
    override val time: Instant,
    val zoneOffset: ZoneOffset?,
    val systolic: Pressure,
    val diastolic: Pressure
) : InstantRecord

class MindfulnessSessionRecord(
    override val startTime: Instant,
    val startZoneOffset: ZoneOffset?,
    override val endTime: Instant,
    val endZoneOffset: ZoneOffset?
) : IntervalRecord
