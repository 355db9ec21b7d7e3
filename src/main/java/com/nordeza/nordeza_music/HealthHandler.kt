/*
 * Reads heart rate, HRV, sleep and blood pressure from Health Connect and writes mindfulness
 * sessions for the Flutter side. init() must run first: it creates the client only when the SDK
 * reports available, and the read, write and permission methods all check that client. Each fetch
 * call launches a coroutine on the IO scope and reads the records for the last given number of
 * days. It flattens them into maps with a per-type converter and posts either the result or a
 * healthError to the main looper for invokeMethod.
 */
package com.nordeza.nordeza_music

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.MindfulnessSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import java.time.Instant
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 健康数据桥接（Health Connect）：权限、心率、HRV、睡眠、血压读取与正念写入。
 * 读取在后台进行，结果在主线程经健康通道推给 Dart；读取失败推 "healthError"。
 * Health Connect 不可用时 client 为 null，所有调用都不做事。
 */
class HealthHandler(
    private val activity: Activity,
    private val channel: MethodChannel
) {
    companion object {
        /**
         * Checked by missingPermissions and, when not yet granted, requested at runtime by
         * requestPermissions.
         */
        private val PERMISSIONS = arrayOf(
            "android.permission.health.READ_HEART_RATE",
            "android.permission.health.READ_HEART_RATE_VARIABILITY",
            "android.permission.health.READ_SLEEP",
            "android.permission.health.READ_BLOOD_PRESSURE",
            "android.permission.health.WRITE_MINDFULNESS"
        )
    }

    private var client: HealthConnectClient? = null
    /**
     * SupervisorJob keeps one failed read or write from cancelling the others launched on this
     * scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val mainHandler = Handler(Looper.getMainLooper())

    fun init() {
        if (HealthConnectClient.getSdkStatus(activity) == HealthConnectClient.SDK_AVAILABLE) {
            client = HealthConnectClient.getOrCreate(activity)
        }
    }

    private fun missingPermissions() = PERMISSIONS.filter {
        ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
    }

    /**
     * False whenever Health Connect is unavailable, even if every permission is granted.
     */
    fun checkPermissions(): Boolean = client != null && missingPermissions().isEmpty()

    /** 像麦克风权限一样申请缺少的健康权限；返回申请前是否已全部授予。 */
    fun requestPermissions(): Boolean {
        if (client == null) return false
        val missing = missingPermissions()
        // Asks only for the permissions not yet granted; 201 is the request code the activity's
        // permission callback receives.
        if (missing.isNotEmpty()) ActivityCompat.requestPermissions(activity, missing.toTypedArray(), 201)
        // With two permissions missing, this asks for those two and returns false; the grant
        // result arrives later through the activity.
        return missing.isEmpty()
    }

    /**
     * A heart rate record holds many samples, so each sample becomes its own map; the other
     * fetchers yield one map per record.
     */
    fun fetchHeartRate(days: Int) = fetch("onHeartRate", HeartRateRecord::class, days) { r ->
        r.samples.map { mapOf("bpm" to it.beatsPerMinute, "time" to it.time.toEpochMilli()) }
    }

    fun fetchHrv(days: Int) = fetch("onHrv", HeartRateVariabilityRmssdRecord::class, days) {
        listOf(mapOf("rmssdMs" to it.heartRateVariabilityMillis, "time" to it.time.toEpochMilli()))
    }

    fun fetchSleepData(days: Int) = fetch("onSleep", SleepSessionRecord::class, days) {
        listOf(mapOf("start" to it.startTime.toEpochMilli(), "end" to it.endTime.toEpochMilli()))
    }

    fun fetchBloodPressure(days: Int) = fetch("onBloodPressure", BloodPressureRecord::class, days) {
        listOf(mapOf(
            "systolic" to it.systolic.inMillimetersOfMercury,
            "diastolic" to it.diastolic.inMillimetersOfMercury,
            "time" to it.time.toEpochMilli()
        ))
    }

    /** 读取最近 days 天的记录，每种数据一个方法名，值为 Map 列表。 */
    private fun <T : Record> fetch(method: String, type: KClass<T>, days: Int, toMaps: (T) -> List<Map<String, Any>>) {
        val c = client ?: return
        scope.launch {
            val end = Instant.now()
            // For days = 7 the window runs from seven days before now up to now.
            val filter = TimeRangeFilter.between(end.minus(Duration.ofDays(days.toLong())), end)
            // Any exception becomes a healthError payload naming the method, using the exception's
            // class name when it has no message.
            val (name, payload) = try {
                method to c.readRecords(ReadRecordsRequest(type, filter)).records.flatMap(toMaps)
            } catch (e: Exception) {
                "healthError" to mapOf("method" to method, "message" to (e.message ?: e.javaClass.simpleName))
            }
            // invokeMethod has to run on the main thread, so the result is posted there from the
            // IO coroutine.
            mainHandler.post { channel.invokeMethod(name, payload) }
        }
    }

    fun writeMindfulnessSession(startMs: Long, durationSec: Int) {
        val c = client ?: return
        val start = Instant.ofEpochMilli(startMs)
        scope.launch {
            try {
                // Zone offsets are passed as null, and the end is start plus durationSec seconds;
                // failures are only logged and Dart gets no message either way.
                c.insertRecords(listOf(MindfulnessSessionRecord(start, null, start.plusSeconds(durationSec.toLong()), null)))
            } catch (e: Exception) {
                Log.e("HealthHandler", "写入正念失败: ${e.message}")
            }
        }
    }

    fun openHealthSettings() {
        try {
            // Only a missing settings activity is caught; it is logged and nothing else happens.
            activity.startActivity(Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS))
        } catch (e: ActivityNotFoundException) {
            Log.w("HealthHandler", "无法打开 Health Connect 设置: ${e.message}")
        }
    }
}
