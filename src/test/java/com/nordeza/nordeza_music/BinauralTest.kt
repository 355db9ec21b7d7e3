/*
 * Checks what the audio engine actually writes to its AudioTrack after method-channel calls:
 * carrier frequencies per ear, level, fade-out, isochronic pulsing, square waves and the ambient
 * generators. A listener on the shadow AudioTrack collects the written bytes. capture decodes them
 * into left and right samples, and the assertions count zero crossings, peaks and silent runs.
 */
package com.nordeza.nordeza_music

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import java.io.ByteArrayOutputStream
import java.time.Duration
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class BinauralTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a freshly started app.
     */
    private val dart = Dart()

    /** The next frames the engine writes to its AudioTrack, after skipping some, as left and right. */
    private fun capture(frames: Int, skip: Int = 0): Pair<ShortArray, ShortArray> {
        val bytes = ByteArrayOutputStream()
        // The listener may run on a different thread from the test, so both sides lock the buffer.
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> synchronized(bytes) { bytes.write(data) } }
        ShadowAudioTrack.addAudioDataListener(listener)
        // Stereo 16-bit output takes 4 bytes per frame; the wait ends once frames + skip frames
        // have been written.
        dart.runUntil { synchronized(bytes) { bytes.size() } >= (frames + skip) * 4 }
        ShadowAudioTrack.removeAudioDataListener(listener)
        val b = synchronized(bytes) { bytes.toByteArray() }
        // Little-endian shorts, interleaved left then right: with skip = 2048, left sample i comes
        // from byte (4096 + 2i)·2 and the byte after it.
        val pcm = ShortArray(frames * 2) { ((b[(skip * 2 + it) * 2 + 1].toInt() shl 8) or (b[(skip * 2 + it) * 2].toInt() and 0xFF)).toShort() }
        return ShortArray(frames) { pcm[2 * it] } to ShortArray(frames) { pcm[2 * it + 1] }
    }

    /**
     * Over 44100 frames, one second at 44.1 kHz, this counts about one per cycle, i.e. the
     * frequency in hertz.
     */
    private fun ShortArray.risingZeroCrossings() = (1 until size).count { this[it - 1] < 0 && this[it] >= 0 }
    private fun ShortArray.peak() = maxOf { abs(it.toInt()) }

    @Test
    fun binauralToneFollowsTheParametersAndFadesOut() {
        dart.call("method", "updateParams", mapOf("binauralEnabled" to true, "baseFrequency" to 200.0, "beatFrequency" to 10.0))
        assertEquals(true, dart.call("method", "isAnyAudioPlaying").value)
        val (left, right) = capture(44100, skip = 2048)
        // A 200 Hz base with a 10 Hz beat puts the left ear at 195 Hz and the right at 205 Hz.
        assertEquals(195.0, left.risingZeroCrossings().toDouble(), 1.0)
        assertEquals(205.0, right.risingZeroCrossings().toDouble(), 1.0)
        // amplitude 0.7 × mix 0.5 × level 0.35 of full scale
        assertEquals(0.1225 * 32767, left.peak().toDouble(), 100.0)

        dart.call("method", "fadeOutAndStop", mapOf("durationSec" to 0.2))
        // One second after a 0.2 s fade the output must be silent, even though frames are still
        // being written.
        assertEquals(0, capture(4410, skip = 44100).first.peak())
        // Advances the main looper 250 ms, past the fade, before asking whether anything still
        // plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        assertEquals(false, dart.call("method", "isAnyAudioPlaying").value)
    }

    @Test
    fun disablingBinauralStopsRendering() {
        dart.call("method", "updateParams", mapOf("binauralEnabled" to true))
        assertTrue(capture(1024).first.peak() > 0)
        dart.call("method", "updateParams", mapOf("binauralEnabled" to false))
        assertEquals(false, dart.call("method", "isAnyAudioPlaying").value)
        var written = false
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, _, _ -> written = true }
        ShadowAudioTrack.addAudioDataListener(listener)
        // For 200 ms no write may reach any AudioTrack.
        dart.runUntil(200) { false }
        ShadowAudioTrack.removeAudioDataListener(listener)
        assertTrue(!written)
    }

    @Test
    fun isochronicPulsesBothEarsAndSquareWavesHoldTwoLevels() {
        dart.call("method", "updateParams", mapOf("binauralEnabled" to true, "isochronicEnabled" to true,
            "isochronicFrequency" to 10.0, "baseFrequency" to 200.0))
        val (left, right) = capture(4410 * 4, skip = 2048)
        assertTrue(left contentEquals right)
        // sin² pulses at 10 Hz: quiet near each pulse edge, loud in the middle
        val windows = (0 until 40).map { w -> left.copyOfRange(w * 441, w * 441 + 441).peak() }
        assertTrue(windows.toString(), windows.min() < windows.max() / 5)

        dart.call("method", "updateParams", mapOf("isochronicEnabled" to false, "waveformType" to 1))
        val square = capture(4410, skip = 8192).first
        // Every sample's magnitude equals the peak, so the square wave holds only +peak and -peak.
        assertEquals(setOf(square.peak()), square.map { abs(it.toInt()) }.toSet())
    }

    @Test
    fun ambientSoundsMixIntoTheOutput() {
        // A 0 Hz carrier is silent, so only the ambient generator sounds.
        val silentCarrier = mapOf("binauralEnabled" to true, "independentMode" to true, "leftFrequency" to 0.0,
            "rightFrequency" to 0.0, "amplitude" to 1.0, "ambientVolume" to 1.0)
        dart.call("method", "updateParams", silentCarrier + ("ambientType" to 0))
        assertEquals(0, capture(4410, skip = 2048).first.peak())

        dart.call("method", "updateParams", mapOf("ambientType" to 1))
        val (left, right) = capture(44100, skip = 8192)
        // More than 5000 rising crossings in one second marks a noise-like signal, and the two
        // channels must differ.
        assertTrue(left.risingZeroCrossings() > 5000)
        assertNotEquals(left.toList(), right.toList())

        // Crickets chirp in groups of four pulses, then keep 4410 frames (0.1 s) of silence, plus
        // the gaps around them.
        dart.call("method", "updateParams", mapOf("ambientType" to 8))
        val cricket = capture(44100, skip = 8192).first
        var longestSilence = 0
        var run = 0
        for (s in cricket) { run = if (s.toInt() == 0) run + 1 else 0; longestSilence = maxOf(longestSilence, run) }
        assertTrue(cricket.peak() > 0)
        assertTrue(longestSilence.toString(), longestSilence in 4410..4600)
    }
}
