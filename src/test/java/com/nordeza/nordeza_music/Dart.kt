package com.nordeza.nordeza_music

import android.Manifest
import android.net.Uri
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.sin

/**
 * The Dart side and the device, for the tests and the start example: launches MainActivity under
 * Robolectric, sends calls over the stand-in messenger and keeps everything the app sends to Dart.
 * As the device it gives the media player media info for each file played, feeds the microphone,
 * and grants permissions when asked to.
 */
class Dart(beforeStart: () -> Unit = {}) {
    class Reply(val kind: String, val value: Any?) {
        override fun toString() = if (kind == "success") "$value" else "$kind $value"
    }

    init {
        // The engine and the log file are process-wide; each test starts a fresh app.
        AudioEngineManager.instance?.stopAll()
        for ((type, field) in listOf(AudioEngineManager::class.java to "_instance", DbgLog::class.java to "file")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        beforeStart()
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val messenger: BinaryMessenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    /** (channel, method, arguments) of each message the app sent to Dart, in order. */
    val received = CopyOnWriteArrayList<Triple<String, String, Any?>>()
    var onMessage: (String, String, Any?) -> Unit = { _, _, _ -> }

    init {
        messenger.onDartMessage = { c, m, a -> received += Triple(c, m, a); onMessage(c, m, a) }
    }

    fun channel(name: String) = if ('/' in name) name else "com.nordeza.audio/$name"

    fun call(channel: String, method: String, args: Any? = null): Reply {
        if (method == "playMusic") (args as? Map<*, *>)?.get("path")?.let { giveMediaInfo(it.toString()) }
        var reply: Reply? = null
        messenger.send(channel(channel), method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply("success", result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = Reply("error", errorCode) }
            override fun notImplemented() { reply = Reply("notImplemented", null) }
        })
        check(runUntil { reply != null }) { "no reply to $method" }
        return reply!!
    }

    /** Runs the main looper until done, for at most timeoutMs. */
    fun runUntil(timeoutMs: Long = 5000, done: () -> Boolean): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + timeoutMs
        looper.idle()
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            val slept = System.currentTimeMillis()
            Thread.sleep(5)
            // The app's clock moves as real time passes, so what it posts with a delay runs too.
            looper.idleFor(Duration.ofMillis(System.currentTimeMillis() - slept))
        }
        return true
    }

    fun sent(method: String) = received.filter { it.second == method }.map { it.third }

    private var answered: Any? = null

    /** Grants what the app last asked for, once; answers the permissions granted. */
    fun grantRequested(): List<String> {
        val request = shadowOf(activity).lastRequestedPermission
        if (request == null || request === answered) return emptyList()
        answered = request
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        return request.requestedPermissions.toList()
    }

    fun grantMicrophone() = shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)

    private fun giveMediaInfo(path: String) {
        val asset = path.startsWith("assets/")
        val file = if (asset) File(activity.cacheDir, "flutter_assets/$path") else File(path)
        val ms = runCatching {
            val stream = if (asset) activity.assets.open("flutter_assets/$path") else file.inputStream()
            stream.buffered().use { javax.sound.sampled.AudioSystem.getAudioFileFormat(it) }.run { (frameLength * 1000L / format.frameRate).toInt() }
        }.getOrDefault(10_000)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(file)), ShadowMediaPlayer.MediaInfo(ms, 0))
    }

    /** The microphone hears these 44.1 kHz samples, over and over. */
    fun feedMicrophone(samples: ShortArray) {
        var pos = 0
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                    for (i in 0 until sizeInShorts) { audioData[offsetInShorts + i] = samples[pos]; pos = (pos + 1) % samples.size }
                    return sizeInShorts
                }
            }
        }
    }

    companion object {
        fun tone(hz: Double, amplitude: Double = 0.5, seconds: Double = 1.0) =
            ShortArray((44100 * seconds).toInt()) { (sin(2 * PI * hz * it / 44100) * amplitude * 32767).toInt().toShort() }
    }
}
