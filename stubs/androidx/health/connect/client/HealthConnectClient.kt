// Stand-in for Health Connect's client library (not served here), with the members HealthHandler
// calls. Records live in memory, one store for each app: what is inserted, by the app or by a
// test or the example as a watch would, reads back by record type and time range.
package androidx.health.connect.client

import android.content.Context
import android.os.Build
import androidx.health.connect.client.records.InstantRecord
import androidx.health.connect.client.records.IntervalRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordsResponse
import java.util.WeakHashMap

class HealthConnectClient private constructor() {
    companion object {
        const val SDK_UNAVAILABLE = 1
        const val SDK_AVAILABLE = 3
        const val ACTION_HEALTH_CONNECT_SETTINGS = "androidx.health.ACTION_HEALTH_CONNECT_SETTINGS"

        private val clients = WeakHashMap<Context, HealthConnectClient>()

        /** Health Connect is part of the platform from Android 14 on. */
        fun getSdkStatus(context: Context): Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) SDK_AVAILABLE else SDK_UNAVAILABLE

        fun getOrCreate(context: Context): HealthConnectClient =
            synchronized(clients) { clients.getOrPut(context.applicationContext) { HealthConnectClient() } }
    }

    private val records = mutableListOf<Record>()

    suspend fun insertRecords(records: List<Record>) {
        synchronized(this.records) { this.records += records }
    }

    /** Records of the type whose time (an interval's start) lies in the filter's range. */
    suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> {
        val range = request.timeRangeFilter
        return synchronized(records) {
            ReadRecordsResponse(records.filter {
                val time = (it as? InstantRecord)?.time ?: (it as IntervalRecord).startTime
                request.recordType.isInstance(it) && !time.isBefore(range.startTime) && time.isBefore(range.endTime)
            }.map { request.recordType.java.cast(it) })
        }
    }
}
