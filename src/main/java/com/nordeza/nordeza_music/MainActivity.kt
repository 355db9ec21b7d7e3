/*
 * Hosts the Flutter UI and bridges Dart to native audio, speech and singing analysis, health data,
 * payments and device queries over several platform channels. configureFlutterEngine builds the
 * audio engine, media session and analyzers, then registers handlers that route each method name
 * to those objects. Two handlers push data back to Dart on their own by calling invokeMethod on
 * the frequencies channel from the main looper. Health, payment and billing helpers are nullable
 * and may be absent, so calls to them are skipped when they are null. onCreate starts a periodic
 * collection timer and onDestroy releases the media session, payment, billing, microphone
 * analyzer, timer and audio engine.
 */
package com.nordeza.nordeza_music

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import android.webkit.WebSettings
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class MainActivity : FlutterActivity() {

    /**
     * Assigned at the start of configureFlutterEngine, before any handler that calls it is
     * registered, and disposed in onDestroy.
     */
    private lateinit var audioEngine: AudioEngineManager
    private var mediaSession: MediaSessionHandler? = null
    private var healthHandler: HealthHandler? = null
    private var paymentHandler: PaymentHandler? = null
    private var billingHandler: BillingHandler? = null
    private lateinit var freqAnalyzer: FrequencyAnalyzer
    private lateinit var vocalCoach: VocalCoachHandler
    /**
     * Daemon timer created in onCreate and cancelled in onDestroy.
     */
    private var gcTimer: Timer? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // 无 Google Play 服务时，接管 in_app_purchase 插件通道，所有方法调用都返回 null
        if (!hasGooglePlayServices()) {
            try {
                val messenger = flutterEngine.dartExecutor.binaryMessenger
                val iapChannel = MethodChannel(messenger, "plugins.flutter.io/in_app_purchase")
                iapChannel.setMethodCallHandler { _, result -> result.success(null) }
                Log.w("Nordeza", "IAP blocked: no Google Play Services")
            } catch (_: Exception) {}
        }

        // Must come before MediaSessionHandler and the event channel, because both use
        // audioEngine.
        audioEngine = AudioEngineManager.init(this)
        mediaSession = MediaSessionHandler(this, audioEngine)

        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // Not given a handler here. It is only used to send spectrumUpdate and singingUpdate calls
        // to Dart, so it is passed into handleAudioCall.
        val freqChannel = MethodChannel(messenger, "com.nordeza.audio/frequencies")

        // 语音分析通道
        val speechChannel = MethodChannel(messenger, "com.nordeza.audio/speech")
        speechChannel.setMethodCallHandler { call, result ->
            handleSpeechCall(call, result)
        }

        val methodChannel = MethodChannel(messenger, "com.nordeza.audio/method")
        val eventChannel = EventChannel(messenger, "com.nordeza.audio/event")

        // 音频方法通道
        methodChannel.setMethodCallHandler { call, result ->
            handleAudioCall(call, result, freqChannel)
        }

        // 事件通道
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            // On every new subscription the sink goes to the audio engine and a "stopped" state
            // event is sent right away. Dart therefore always starts from a known state.
            override fun onListen(args: Any?, events: EventChannel.EventSink) {
                audioEngine.setEventSink(events)
                events.success(mapOf("type" to "state", "data" to "stopped"))
            }
            override fun onCancel(args: Any?) {
                // Clears the sink so the engine stops emitting once Dart cancels the stream.
                audioEngine.setEventSink(null)
            }
        })

        // 健康服务通道
        val healthChannel = MethodChannel(messenger, "com.nordeza.audio/health")
        healthHandler = HealthHandler(this, healthChannel)

        // The analyzer and the coach are each built with their own scope expression. The coach
        // takes this same analyzer, so singing and speech analysis share its input.
        freqAnalyzer = FrequencyAnalyzer(scope = CoroutineScope(Dispatchers.Default + SupervisorJob()))
        vocalCoach = VocalCoachHandler(freqAnalyzer, CoroutineScope(Dispatchers.Default + SupervisorJob()))

        // 初始化健康服务
        healthHandler?.init()

        // 健康方法通道
        val healthChannel2 = MethodChannel(messenger, "com.nordeza.audio/health")
        // Uses the same channel name as healthChannel. The handler set here is the one the
        // messenger dispatches incoming Dart calls to, and it routes them through
        // handleHealthCall.
        healthChannel2.setMethodCallHandler { call, result ->
            handleHealthCall(call, result)
        }

        // 支付桥接
        paymentHandler = PaymentHandler(this, methodChannel)

        // Google Play Billing 桥接，无 Google Play 服务时跳过
        if (hasGooglePlayServices()) {
            try {
                // start() runs right after construction. If either one throws a Throwable,
                // billingHandler stays null and launchBilling becomes a no-op.
                billingHandler = BillingHandler(this, methodChannel).also { it.start() }
            } catch (t: Throwable) {
                // Billing 启动失败时仅记录日志
                Log.w("Nordeza", "Billing start 失败（忽略，不影响国内支付）: ${t.message}")
            }
        } else {
            Log.i("Nordeza", "无 Google Play 服务，跳过 Billing")
        }
    }

    /** 检测设备是否装有 Google Play 服务 */
    private fun hasGooglePlayServices(): Boolean {
        // getPackageInfo throws when the package is not installed. That exception is caught and
        // turned into false. Any other exception also gives false.
        return try {
            packageManager.getPackageInfo("com.google.android.gms", 0)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * 通过反射读取 OAID：先试 MIUI IdentifierManager，再试通用 IdProviderImpl。
     * 非空结果会被缓存。
     */
    private var cachedOaid: String? = null
    /**
     * Only a non-blank value is cached, so while both lookups return "" every getOaid call repeats
     * the reflection. Trailing and leading whitespace is trimmed before caching.
     */
    private fun getOaidDirect(): String {
        cachedOaid?.let { return it }
        var oaid = tryMiuiOaid()
        if (oaid.isBlank()) oaid = tryGenericIdProvider()
        if (oaid.isNotBlank()) cachedOaid = oaid
        return oaid
    }

    /**
     * First tries a static getOAID(Context). If that fails or returns blank, it builds an instance
     * through the no-arg constructor and calls a no-arg getOAID. A missing class or any Throwable
     * yields "".
     */
    private fun tryMiuiOaid(): String {
        return try {
            val clazz = Class.forName("com.miui.deviceid.IdentifierManager")
            // 静态方法
            try {
                val getMethod = clazz.getMethod("getOAID", Context::class.java)
                val r = getMethod.invoke(null, this)
                if (r is String && r.isNotBlank()) return r.trim()
            } catch (_: Throwable) {}
            // 实例方法
            val instance = clazz.getDeclaredConstructor().also { it.isAccessible = true }.newInstance()
            val oaid = clazz.getMethod("getOAID").invoke(instance)
            if (oaid is String && oaid.isNotBlank()) oaid.trim() else ""
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * 通用 OAID 反射：com.android.id.impl.IdProviderImpl.getOAID(Context)，
     * 先按实例方法调用，失败再按静态方法调用。
     */
    private fun tryGenericIdProvider(): String {
        // The reverse order of tryMiuiOaid. Here the instance call with a Context comes first and
        // the static call second. Non-String or blank results give "".
        return try {
            val clazz = Class.forName("com.android.id.impl.IdProviderImpl")
            // 实例方法
            try {
                val instance = clazz.getDeclaredConstructor().also { it.isAccessible = true }.newInstance()
                val oaid = clazz.getMethod("getOAID", Context::class.java).invoke(instance, this)
                if (oaid is String && oaid.isNotBlank()) return oaid.trim()
            } catch (_: Throwable) {}
            // 静态方法
            val oaid = clazz.getMethod("getOAID", Context::class.java).invoke(null, this)
            if (oaid is String && oaid.isNotBlank()) oaid.trim() else ""
        } catch (_: Throwable) {
            ""
        }
    }

    private fun handleSpeechCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startSpeech" -> {
                try {
                    // Only a thrown Exception is reported, as SPEECH_ERR. Otherwise Dart receives
                    // true.
                    vocalCoach.startSpeech()
                    result.success(true)
                } catch (e: Exception) {
                    result.error("SPEECH_ERR", e.message, null)
                }
            }
            "getSpeechAnalysis" -> {
                // Float fields are turned into Double before being put in the map. wpm, the advice
                // strings and the counts pass through unchanged.
                val r = vocalCoach.getSpeechAnalysis()
                result.success(mapOf(
                    "wpm" to r.wpm,
                    "avgPitchHz" to r.avgPitchHz.toDouble(),
                    "pitchRangeLow" to r.pitchRangeLow.toDouble(),
                    "pitchRangeHigh" to r.pitchRangeHigh.toDouble(),
                    "pitchVariation" to r.pitchVariation.toDouble(),
                    "volumeConsistency" to r.volumeConsistency.toDouble(),
                    "silenceRatio" to r.silenceRatio.toDouble(),
                    "paceAdvice" to r.paceAdvice,
                    "varietyAdvice" to r.varietyAdvice,
                    "pitchCount" to r.pitchCount,
                    "volumeCount" to r.volumeCount
                ))
            }
            else -> result.notImplemented()
        }
    }

    private fun handleAudioCall(call: MethodCall, result: MethodChannel.Result, freqChannel: MethodChannel) {
        // Every branch completes result exactly once, except the cases noted below where
        // completion depends on a helper.
        when (call.method) {
            "playMusic" -> {
                val path = call.argument<String>("path")
                if (path != null) {
                    // The notification is shown only after playback is requested with a non-null
                    // path. A missing path returns INVALID_ARGS and plays nothing.
                    audioEngine.playMusic(path)
                    mediaSession?.showNotification()
                    result.success(null)
                } else {
                    result.error("INVALID_ARGS", "path required", null)
                }
            }
            "fadeOutAndStop" -> {
                val d = call.argument<Double>("durationSec")
                // A missing durationSec means a 0.3 second fade. The Double is narrowed to Float
                // for the engine.
                audioEngine.fadeOutAndStop((d ?: 0.3).toFloat())
                result.success(null)
            }
            "pause" -> {
                audioEngine.pause()
                result.success(null)
            }
            "resume" -> {
                audioEngine.resume()
                result.success(null)
            }
            "stopMusicOnly" -> {
                // Returns whatever stopMusicOnly reports, unlike stopAll, which returns null and
                // also hides the notification.
                result.success(audioEngine.stopMusicOnly())
            }
            "stopAll" -> {
                audioEngine.stopAll()
                mediaSession?.hideNotification()
                result.success(null)
            }
            "seekMusic" -> {
                val pos = call.argument<Int>("positionMs")
                // A missing positionMs seeks to 0.
                audioEngine.seekMusic(pos ?: 0)
                result.success(null)
            }
            "getCurrentPosition" -> {
                result.success(audioEngine.getCurrentPosition())
            }
            "getCurrentDuration" -> {
                result.success(audioEngine.getCurrentDuration())
            }
            "getIsPlaying" -> {
                result.success(audioEngine.isPlaying)
            }
            "isAnyAudioPlaying" -> {
                result.success(audioEngine.isAnyAudioPlaying())
            }
            "updateParams" -> {
                @Suppress("UNCHECKED_CAST")
                val m = call.arguments as Map<String, Any>
                // The whole argument map is passed as-is, so the key names are defined by
                // AudioEngineManager.updateParams.
                audioEngine.updateParams(m)
                result.success(null)
            }
            "keepScreenOn" -> {
                val args = call.arguments as? Map<*, *>
                val on = args?.get("on") as? Boolean ?: false
                // Window flags are changed on the UI thread. A missing or non-Boolean "on" counts
                // as false, which clears the flag. For example, {"on": true} adds
                // FLAG_KEEP_SCREEN_ON and {} removes it.
                runOnUiThread { setKeepScreenOn(this, on) }
                result.success(null)
            }
            "clipboardHasStrings" -> result.success(false)
            "updateWatchPresets" -> result.success(null)
            "updateWidgetPresets" -> result.success(null)
            "refreshWidget" -> result.success(null)
            "updateWidgetCurrentPreset" -> result.success(null)
            "updateWatch" -> result.success(null)
            "stopSingingCoach" -> {
                vocalCoach.stop()
                result.success(true)
            }
            "dbgLog" -> {
                val msg = call.argument<String>("msg") ?: ""
                // Empty messages are dropped. Others are written with a "DART " prefix so
                // Dart-side entries can be told apart in the log.
                if (msg.isNotEmpty()) DbgLog.write(this, "DART $msg")
                result.success(null)
            }
            "saveImageToGallery" -> {
                val bytes = call.argument<ByteArray>("bytes")
                // With no fileName, the current epoch milliseconds form the name, for example
                // nordeza_1700000000000.
                val fileName = call.argument<String>("fileName") ?: "nordeza_${System.currentTimeMillis()}"
                if (bytes == null || bytes.isEmpty()) {
                    result.error("INVALID_ARGS", "bytes required", null)
                } else {
                    // 在后台线程执行IO，完成后回到主线程回调
                    Thread {
                        // The result is completed through runOnUiThread, because channel replies
                        // are posted from the main thread.
                        val success = saveImageToGallery(applicationContext, bytes, fileName)
                        runOnUiThread { result.success(success) }
                    }.start()
                }
            }
            "getChannel" -> {
                // 读取 AndroidManifest 中的 CHANNEL meta-data
                val channel = try {
                    // API 33 and above use the ApplicationInfoFlags overload. Older versions use
                    // the int-flag overload. A missing bundle or key, or any Throwable, returns
                    // "".
                    val ai = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        packageManager.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong()))
                    } else {
                        @Suppress("DEPRECATION")
                        packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                    }
                    ai.metaData?.getString("CHANNEL") ?: ""
                } catch (_: Throwable) { "" }
                result.success(channel)
            }
            "getUserAgent" -> {
                // 读取失败或为空时使用拼装的 fallback UA
                val ua = runCatching { WebSettings.getDefaultUserAgent(this) }.getOrNull()
                // A blank or failed default user agent falls back to a string built from the OS
                // release, model and build ID.
                val finalUa = if (ua.isNullOrBlank()) {
                    "Mozilla/5.0 (Linux; Android ${android.os.Build.VERSION.RELEASE}; ${android.os.Build.MODEL} Build/${android.os.Build.ID}; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/120.0.0.0 Mobile Safari/537.36"
                } else {
                    ua
                }
                result.success(finalUa)
            }
            "getOaid" -> {
                val oaid = getOaidDirect()
                result.success(oaid)
            }
            "getSpectrum" -> {
                // Only registers where spectra are delivered. Sampling itself begins with
                // startFreqAnalyzer.
                freqAnalyzer.onSpectrum = { spectrum ->
                    dispatchSpectrum(freqChannel, spectrum)
                }
                result.success(true)
            }
            "startFreqAnalyzer" -> {
                try {
                    if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        // Without microphone permission, the permission dialog is requested with
                        // code 200 and false is returned at once. The analyzer does not start in
                        // this call, so Dart has to call again after permission is granted.
                        androidx.core.app.ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.RECORD_AUDIO), 200)
                        result.success(false)
                    } else {
                        freqAnalyzer.start()
                        result.success(true)
                    }
                } catch (t: Throwable) {
                    result.error("FREQ_ANALYZER_ERR", t.toString(), null)
                }
            }
            "stopFreqAnalyzer" -> {
                freqAnalyzer.stop()
                result.success(true)
            }
            "startSingingCoach" -> {
                try {
                    // A missing targetHz is passed as null to startSinging.
                    val tHz = call.argument<Double>("targetHz")?.toFloat()
                    vocalCoach.startSinging(tHz)
                    // Set after startSinging returns. Each update is posted to the main looper
                    // before invokeMethod, so it can be produced on any thread.
                    vocalCoach.onSingingUpdate = { r ->
                        Handler(Looper.getMainLooper()).post {
                            sendSingingUpdate(freqChannel, r)
                        }
                    }
                    result.success(true)
                } catch (e: Exception) {
                    result.error("SINGING_ERR", e.message, null)
                }
            }
            "openHealthSettings" -> {
                healthHandler?.openHealthSettings()
                result.success(null)
            }
            "launchBilling" -> {
                // When billing was skipped or failed to start, billingHandler is null and nothing
                // is launched, but Dart still gets null.
                billingHandler?.launchBillingFlow(call.argument<String>("productId") ?: "")
                result.success(null)
            }
            "pay" -> {
                val args = call.arguments as? Map<*, *>
                // The return leaves handleAudioCall right after the error, so the payment handler
                // is never reached without arguments.
                if (args == null) { result.error("INVALID_ARGS", "缺少支付参数", null); return }
                // 保存 appId 供支付回调使用
                (args["appId"] as? String)?.let {
                    // appId is stored in the private "wx_pay" preferences under "app_id" before
                    // paying, and apply() writes it asynchronously. Completing result is left to
                    // paymentHandler.pay.
                    getSharedPreferences("wx_pay", MODE_PRIVATE).edit().putString("app_id", it).apply()
                }
                @Suppress("UNCHECKED_CAST")
                paymentHandler?.pay(args as Map<String, Any?>, result)
            }
            "isAvailable" -> {
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    private fun setKeepScreenOn(activity: Activity, on: Boolean) {
        if (on) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun saveImageToGallery(context: Context, bytes: ByteArray, fileName: String): Boolean {
        // Runs on the worker thread started in the saveImageToGallery branch, and returns the
        // Boolean that GallerySaver.save produces.
        return GallerySaver.save(context, bytes, fileName)
    }

    private fun handleHealthCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "checkAuthStatus" -> {
                // Returns null when healthHandler is null, otherwise whatever checkPermissions
                // returns.
                result.success(healthHandler?.checkPermissions())
            }
            "requestAuth" -> {
                result.success(healthHandler?.requestPermissions())
            }
            "fetchHeartRate" -> {
                // Each fetch uses 7 days when "days" is missing. The call completes with null
                // right away, whatever the fetch does.
                val days = call.argument<Int>("days") ?: 7
                healthHandler?.fetchHeartRate(days)
                result.success(null)
            }
            "fetchHRV" -> {
                val days = call.argument<Int>("days") ?: 7
                healthHandler?.fetchHrv(days)
                result.success(null)
            }
            "fetchSleepData" -> {
                val days = call.argument<Int>("days") ?: 7
                healthHandler?.fetchSleepData(days)
                result.success(null)
            }
            "fetchBloodPressure" -> {
                val days = call.argument<Int>("days") ?: 7
                healthHandler?.fetchBloodPressure(days)
                result.success(null)
            }
            "writeMindfulness" -> {
                // Defaults are the current time and a duration of 0 seconds.
                val startMs = call.argument<Long>("startTimeMs") ?: System.currentTimeMillis()
                val durationSec = call.argument<Int>("durationSec") ?: 0
                healthHandler?.writeMindfulnessSession(startMs, durationSec)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private fun dispatchSpectrum(channel: MethodChannel, spectrum: FloatArray) {
        val bins = mutableListOf<Double>()
        // Downsamples to about 128 values by taking every step-th bin. With 1024 bins step is 8,
        // giving 128 values. With 300 bins step is 2, giving 150. With fewer than 256 bins step is
        // 1 and every bin is kept. An empty array sends an empty list.
        val step = maxOf(1, spectrum.size / 128)
        for (i in spectrum.indices step step) {
            bins.add(spectrum[i].toDouble())
        }
        // Channel calls to Dart are made on the main thread, so the list is posted to the main
        // looper.
        Handler(Looper.getMainLooper()).post {
            channel.invokeMethod("spectrumUpdate", bins)
        }
    }

    private fun sendSingingUpdate(channel: MethodChannel, result: VocalCoachHandler.SingingResult) {
        // Only accuracy and sustainSec are converted to Double. Every other field is sent with its
        // own type.
        channel.invokeMethod("singingUpdate", mapOf(
            "currentHz" to result.currentHz,
            "currentNote" to result.currentNote,
            "targetHz" to result.targetHz,
            "targetNote" to result.targetNote,
            "centsOff" to result.centsOff,
            "accuracy" to result.accuracy.toDouble(),
            "grade" to result.grade,
            "sustainSec" to result.sustainSec.toDouble(),
            "isOnPitch" to result.isOnPitch
        ))
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        // 每 3 分钟触发一次 GC 并执行 finalization
        gcTimer = Timer("gc-timer", true).apply {
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    System.gc()
                    System.runFinalization()
                }
            }, 3 * 60 * 1000L, 3 * 60 * 1000L)
        }
    }

    override fun onDestroy() {
        // Helpers are released first and the audio engine last, all before super.onDestroy.
        mediaSession?.release()
        paymentHandler?.dispose()
        billingHandler?.dispose()
        freqAnalyzer.stop()
        gcTimer?.cancel()
        gcTimer = null
        audioEngine.dispose()
        super.onDestroy()
    }
}
