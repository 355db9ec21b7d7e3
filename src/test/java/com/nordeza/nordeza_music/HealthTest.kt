/*
 * Checks the health channel against the in-memory Health Connect client, which getOrCreate keys by
 * application context, so records a test inserts are the ones the app reads. Each fetch call
 * replies null at once and later sends its records as one message under its own event name, so
 * tests poll sent before asserting. writeMindfulness is checked by reading the store back, and the
 * auth test follows what is asked and granted.
 */
package com.nordeza.nordeza_music

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.MindfulnessSessionRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Pressure
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class HealthTest {
    /**
     * Fixed once per test instance, so every day offset and the read filter share one reference
     * point.
     */
    private val now: Instant = Instant.now()
    private fun daysAgo(days: Long) = now.minus(Duration.ofDays(days))

    @Test
    fun fetchesSendTheRecordsOfTheRangeToDart() {
        val dart = Dart()
        val client = HealthConnectClient.getOrCreate(dart.activity)
        val inside = daysAgo(2)
        // Two days ago falls inside a 7-day range, ten days ago only inside a 30-day one.
        val outside = daysAgo(10)
        runBlocking {
            // Each of the four record types is stored at both times, eight records in all.
            client.insertRecords(listOf(inside, outside).flatMap { t ->
                listOf(
                    HeartRateRecord(t, null, t.plusSeconds(60), null, listOf(HeartRateRecord.Sample(t, 62), HeartRateRecord.Sample(t.plusSeconds(30), 64))),
                    HeartRateVariabilityRmssdRecord(t, null, 41.5),
                    SleepSessionRecord(t, null, t.plus(Duration.ofHours(7)), null),
                    BloodPressureRecord(t, null, Pressure.millimetersOfMercury(118.0), Pressure.millimetersOfMercury(76.0))
                )
            })
        }
        val ms = inside.toEpochMilli()
        // Numbers must match in type: bpm is Long, so 62L, not 62. Sleep ends 7 × 3,600,000 =
        // 25,200,000 ms after its start.
        val expected = mapOf(
            "fetchHeartRate" to ("onHeartRate" to listOf(mapOf("bpm" to 62L, "time" to ms), mapOf("bpm" to 64L, "time" to ms + 30_000))),
            "fetchHRV" to ("onHrv" to listOf(mapOf("rmssdMs" to 41.5, "time" to ms))),
            "fetchSleepData" to ("onSleep" to listOf(mapOf("start" to ms, "end" to ms + 7 * 3_600_000))),
            "fetchBloodPressure" to ("onBloodPressure" to listOf(mapOf("systolic" to 118.0, "diastolic" to 76.0, "time" to ms)))
        )
        for ((call, sent) in expected) {
            assertEquals(null, dart.call("health", call, mapOf("days" to 7)).value)
            assertTrue(call, dart.runUntil { dart.sent(sent.first).isNotEmpty() })
            // single() also checks that only one message was sent and that it holds just the
            // record from two days ago.
            assertEquals(sent.second, dart.sent(sent.first).single())
        }
        // The default range is 7 days too; 30 days reach the older record.
        dart.call("health", "fetchHRV", mapOf("days" to 30))
        dart.runUntil { dart.sent("onHrv").size == 2 }
        // The second onHrv message holds both HRV records, from 2 and 10 days ago.
        assertEquals(2, (dart.sent("onHrv").last() as List<*>).size)
    }

    @Test
    fun writeMindfulnessStoresTheSession() {
        val dart = Dart()
        val start = daysAgo(1).toEpochMilli()
        dart.call("health", "writeMindfulness", mapOf<String, Any>("startTimeMs" to start, "durationSec" to 600))
        val client = HealthConnectClient.getOrCreate(dart.activity)
        val filter = TimeRangeFilter.between(daysAgo(2), now)
        var sessions = emptyList<MindfulnessSessionRecord>()
        // Reads the store on each poll until the written session appears; the filter runs from two
        // days ago up to now.
        dart.runUntil { sessions = runBlocking { client.readRecords(ReadRecordsRequest(MindfulnessSessionRecord::class, filter)).records }; sessions.isNotEmpty() }
        assertEquals(start, sessions.single().startTime.toEpochMilli())
        assertEquals(start + 600_000, sessions.single().endTime.toEpochMilli())
    }

    @Test
    fun authAsksForTheMissingHealthPermissions() {
        val dart = Dart()
        assertEquals(false, dart.call("health", "checkAuthStatus").value)
        assertEquals(false, dart.call("health", "requestAuth").value)
        // Five health permissions must be asked; once grantRequested grants them, the next calls
        // answer true and ask nothing more.
        assertEquals(5, dart.grantRequested().count { it.startsWith("android.permission.health.") })
        assertEquals(true, dart.call("health", "checkAuthStatus").value)
        assertEquals(true, dart.call("health", "requestAuth").value)
        assertTrue(dart.grantRequested().isEmpty())
        dart.call("method", "openHealthSettings")
        assertEquals(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS,
            org.robolectric.Shadows.shadowOf(dart.activity).nextStartedActivity.action)
    }
}
