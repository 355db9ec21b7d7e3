/*
 * Drives music playback through the method channel with a generated one-second WAV and a bundled
 * Flutter asset: starting, pausing, resuming, seeking, completion on the simulated main-looper
 * clock, and how stopMusicOnly and stopAll differ once binaural is on.
 */
package com.nordeza.nordeza_music

import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Duration
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem

@RunWith(RobolectricTestRunner::class)
class MusicTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own launched activity.
     */
    private val dart = Dart()

    /** A one-second WAV track. */
    private fun track(): String {
        val file = File(dart.activity.filesDir, "track.wav")
        // Each 16-bit sample is written low byte first, matching the little-endian signed format
        // below; 44100 frames at 44100 Hz make the 1000 ms reported as the duration.
        val pcm = Dart.tone(440.0).flatMap { listOf(it.toByte(), (it.toInt() shr 8).toByte()) }.toByteArray()
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(pcm), AudioFormat(44100f, 16, 1, true, false), 44100),
            AudioFileFormat.Type.WAVE, file)
        return file.path
    }

    private fun call(method: String, args: Any? = null) = dart.call("method", method, args).value
    private fun lastEvent() = dart.sent("event").last() as Map<*, *>

    @Test
    fun musicPlaysPausesSeeksAndCompletes() {
        dart.messenger.listen(dart.channel("event"))
        assertEquals("error INVALID_ARGS", dart.call("method", "playMusic", emptyMap<String, Any>()).toString())
        assertEquals(null, call("playMusic", mapOf("path" to track())))
        assertEquals(true, call("isAnyAudioPlaying"))
        assertEquals(1000, call("getCurrentDuration"))
        call("pause")
        assertEquals("paused", lastEvent()["data"])
        call("resume")
        assertEquals("playing", lastEvent()["data"])
        call("seekMusic", mapOf("positionMs" to 400))
        assertEquals(400, call("getCurrentPosition"))
        // From 400 ms, 700 ms of main-looper time passes the 1000 ms end, so the track completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        assertEquals(mapOf("type" to "musicComplete"), lastEvent())
        assertEquals(false, call("isAnyAudioPlaying"))
    }

    @Test
    fun assetPathsPlayFromTheFlutterAssets() {
        assertEquals(null, call("playMusic", mapOf("path" to "assets/audio/chime.wav")))
        assertEquals(true, call("isAnyAudioPlaying"))
        val asset = dart.activity.assets.open("flutter_assets/assets/audio/chime.wav").use { it.readBytes() }
        // An assets/ path is copied byte for byte into the cache directory under flutter_assets
        // before it plays.
        assertArrayEquals(asset, File(dart.activity.cacheDir, "flutter_assets/assets/audio/chime.wav").readBytes())
    }

    @Test
    fun stopMusicOnlyKeepsBinauralAndStopAllStopsBoth() {
        call("playMusic", mapOf("path" to track()))
        // Without binaural this answers false; after enabling it the same call answers true and
        // the duration drops to 0.
        assertEquals(false, call("stopMusicOnly"))
        call("updateParams", mapOf("binauralEnabled" to true))
        call("playMusic", mapOf("path" to track()))
        assertEquals(true, call("stopMusicOnly"))
        assertEquals(0, call("getCurrentDuration"))
        call("playMusic", mapOf("path" to track()))
        call("stopAll")
        assertEquals(false, call("isAnyAudioPlaying"))
    }
}
