/*
 * Tests the microphone analysis features end to end through a Dart test driver that runs
 * MainActivity under Robolectric, and also tests the pitch and speech scoring directly. The
 * end-to-end tests feed synthetic tones into a shadow AudioRecord and call the app over its method
 * channels. They then run the main looper until spectrumUpdate or singingUpdate messages arrive.
 * The direct tests build a FrequencyAnalyzer and a VocalCoachHandler and invoke the analyzer's
 * callbacks by hand, checking grades, cents, pace and advice against fixed thresholds.
 */
package com.nordeza.nordeza_music

import android.Manifest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.pow

@RunWith(RobolectricTestRunner::class)
class AnalyzerTest {
    /**
     * Background scope for the analyzers that the direct tests build outside the app.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    @Test
    fun spectrumAsksForTheMicrophoneThenStreamsToDart() {
        val dart = Dart()
        dart.feedMicrophone(Dart.tone(1000.0))
        assertEquals(true, dart.call("method", "getSpectrum").value)
        // Without RECORD_AUDIO granted, the analyzer refuses to start and requests exactly that
        // permission, which grantRequested then grants.
        assertEquals(false, dart.call("method", "startFreqAnalyzer").value)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), dart.grantRequested())
        assertEquals(true, dart.call("method", "startFreqAnalyzer").value)
        assertTrue(dart.runUntil { dart.sent("spectrumUpdate").isNotEmpty() })
        val bins = dart.sent("spectrumUpdate").first() as List<*>
        assertEquals(128, bins.size)
        // 1000 Hz lies in FFT bin 46, which the every-8th-bin list keeps as value 6 (bin 48) or near it.
        assertEquals(6, bins.indices.maxByOrNull { bins[it] as Double })
        assertEquals(true, dart.call("method", "stopFreqAnalyzer").value)
        // After the stop, the count is read once the looper has run 100 ms and again 200 ms later;
        // equal counts mean no update was sent in between.
        dart.runUntil(100) { false }
        val count = dart.sent("spectrumUpdate").size
        dart.runUntil(200) { false }
        assertEquals(count, dart.sent("spectrumUpdate").size)
    }

    @Test
    fun oneLoopReadsTheMicrophoneUntilTheAppCloses() {
        val dart = Dart()
        dart.grantMicrophone()
        val reading = AtomicInteger()
        val reads = AtomicInteger()
        var most = 0
        // Counts overlapping reads; the 5 ms sleep keeps each read open long enough that a second
        // reading loop would be caught.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                    most = maxOf(most, reading.incrementAndGet())
                    Thread.sleep(5)
                    reads.incrementAndGet()
                    reading.decrementAndGet()
                    return sizeInShorts
                }
            }
        }
        // Dart may start the analyzer again while it runs.
        dart.call("method", "startFreqAnalyzer")
        dart.runUntil(100) { false }
        dart.call("method", "startFreqAnalyzer")
        dart.runUntil(300) { false }
        // Starting twice must not add a second loop, so at most one read was ever in progress.
        assertEquals(1, most)
        // Closing the app without stopFreqAnalyzer lets go of the microphone.
        dart.controller.pause().stop().destroy()
        dart.runUntil(50) { false }
        val count = reads.get()
        dart.runUntil(200) { false }
        // Reads stop once the activity is destroyed, checked the same way as the spectrum updates
        // above.
        assertEquals(count, reads.get())
    }

    @Test
    fun singingCoachGradesASungTone() {
        val dart = Dart()
        dart.grantMicrophone()
        // A tone 40 cents sharp of A4, so the heard note and the target are both A4 and the grade
        // is B.
        dart.feedMicrophone(Dart.tone(440.0 * 2.0.pow(40 / 1200.0)))
        dart.call("method", "startFreqAnalyzer")
        assertEquals(true, dart.call("method", "startSingingCoach", mapOf("targetHz" to 440.0)).value)
        assertTrue(dart.runUntil { dart.sent("singingUpdate").isNotEmpty() })
        val update = dart.sent("singingUpdate").first() as Map<*, *>
        assertEquals("A4", update["currentNote"])
        assertEquals("A4", update["targetNote"])
        assertEquals(40, update["centsOff"])
        assertEquals("B", update["grade"])
        assertEquals(true, update["isOnPitch"])
        assertEquals(true, dart.call("method", "stopSingingCoach").value)
        dart.call("method", "stopFreqAnalyzer")
    }

    @Test
    fun speechAnalysisReportsPaceRangeAndAdvice() {
        val dart = Dart()
        dart.grantMicrophone()
        assertEquals(true, dart.call("speech", "startSpeech").value)
        val before = dart.call("speech", "getSpeechAnalysis").value as Map<*, *>
        // Before any audio the analysis holds zeros and -- placeholders.
        assertEquals(listOf(0, "--", "--", 0), listOf(before["wpm"], before["paceAdvice"], before["varietyAdvice"], before["pitchCount"]))

        // A voice moving between 150 and 250 Hz, with pauses.
        dart.feedMicrophone(Dart.tone(150.0, seconds = 0.3) + Dart.tone(250.0, seconds = 0.3) + ShortArray(8820))
        dart.call("method", "startFreqAnalyzer")
        // The fed cycle lasts 0.8 s (0.3 s at 150 Hz, 0.3 s at 250 Hz, then 8820 zero samples, 0.2
        // s at 44.1 kHz), so 1.5 s covers nearly two cycles with both pitches and silence.
        dart.runUntil(1500) { false }
        val r = dart.call("speech", "getSpeechAnalysis").value as Map<*, *>
        dart.call("method", "stopFreqAnalyzer")
        assertTrue(r.toString(), (r["wpm"] as Int) > 0 && r["paceAdvice"] != "--")
        assertTrue(r.toString(), (r["pitchRangeLow"] as Double) < 160 && (r["pitchRangeHigh"] as Double) > 240)
        assertTrue(r.toString(), r["varietyAdvice"] != "--")
        assertTrue(r.toString(), (r["silenceRatio"] as Double) > 0.0)
    }

    @Test
    fun fftPeakAndYinPitchFindAKnownTone() {
        val dart = Dart()
        dart.grantMicrophone()
        // A quiet voice (0.05 of full scale) is found by YIN as surely as a loud one.
        for ((hz, note, amplitude) in listOf(Triple(220.0, "A3", 0.5), Triple(440.0, "A4", 0.5), Triple(660.0, "E5", 0.5), Triple(440.0, "A4", 0.05))) {
            dart.feedMicrophone(Dart.tone(hz, amplitude))
            // A fresh analyzer per tone, started directly rather than through the app, reads
            // whatever feedMicrophone set just before.
            val analyzer = FrequencyAnalyzer(scope = scope)
            var peak = 0f
            var pitch = 0f to ""
            var confidence = 0f
            analyzer.onPeakFrequency = { p, _, _, _ -> peak = p }
            analyzer.onPitchDetected = { p, n, c -> pitch = p to n; confidence = c }
            analyzer.start()
            assertTrue(dart.runUntil { pitch.first > 0 })
            analyzer.stop()
            // The FFT bins are 21.5 Hz apart; YIN lands within a hertz.
            assertEquals(hz, peak.toDouble(), 3.0)
            assertEquals(hz, pitch.first.toDouble(), 1.0)
            assertEquals(note, pitch.second)
            // Confidence above 0.9 is expected even for the 0.05-amplitude tone.
            assertTrue(confidence > 0.9f)
        }
    }

    @Test
    fun frequencyToNoteNamesTheNearestNote() {
        assertEquals("A4", FrequencyAnalyzer.frequencyToNote(440f))
        // 261.63 Hz rounds to C4, 460 Hz (about 77 cents above A4) rounds up to A#4, and 0 Hz
        // gives --.
        assertEquals("C4", FrequencyAnalyzer.frequencyToNote(261.63f))
        assertEquals("A#4", FrequencyAnalyzer.frequencyToNote(460f))
        assertEquals("C0", FrequencyAnalyzer.frequencyToNote(16.35f))
        assertEquals("--", FrequencyAnalyzer.frequencyToNote(0f))
    }

    @Test
    fun singingGradeAndCentsFollowTheDistanceToTheTarget() {
        val analyzer = FrequencyAnalyzer(scope = scope)
        val coach = VocalCoachHandler(analyzer, scope)
        coach.startSinging(440f)
        // Turns a cents offset into Hz around 440 and feeds it straight into onPitchDetected, as
        // the analyzer would.
        fun sing(cents: Int, confidence: Float = 0.9f): VocalCoachHandler.SingingResult {
            val hz = (440 * 2.0.pow(cents / 1200.0)).toFloat()
            analyzer.onPitchDetected!!(hz, FrequencyAnalyzer.frequencyToNote(hz), confidence)
            return coach.singingResult
        }
        val grades = listOf(0 to "A+", 15 to "A+", 25 to "A", -45 to "B", 70 to "C", -100 to "D", 200 to "F")
        for ((cents, grade) in grades) {
            val r = sing(cents)
            assertEquals(cents, r.centsOff)
            assertEquals(grade, r.grade)
            // The on-pitch limit is 80 cents either side, so 70 is on pitch and -100 is not.
            assertEquals(kotlin.math.abs(cents) <= 80, r.isOnPitch)
        }
        assertEquals(1.0f, sing(0).accuracy, 0.001f)
        // Accuracy falls from 1 at 0 cents to about 0.61 at 50 cents.
        assertEquals(0.6065f, sing(50).accuracy, 0.001f)
        // Samples with no confidence are ignored.
        assertEquals(50, sing(-300, confidence = 0f).centsOff)
        // A null target keeps the last one.
        coach.startSinging(null)
        assertEquals("A4", sing(0).targetNote)
    }

    @Test
    fun speechPaceAndAdviceFollowTheSamples() {
        val analyzer = FrequencyAnalyzer(scope = scope)
        val coach = VocalCoachHandler(analyzer, scope)
        fun speak(pitches: List<Float>, silentFrames: Int = 0): VocalCoachHandler.SpeechResult {
            coach.startSpeech()
            // Samples at -20 dB count as voiced; the -80 calls below act as silent frames.
            pitches.forEach { analyzer.onPeakFrequency!!(it, -20f, -10f, -20f) }
            repeat(silentFrames) { analyzer.onPeakFrequency!!(0f, -80f, -70f, -80f) }
            return coach.getSpeechAnalysis()
        }
        val pace = listOf(100 to "Too fast — slow down", 80 to "Good pace", 50 to "OK", 40 to "Too slow — pick up")
        for ((samples, advice) in pace) {
            // n voiced samples give 2n wpm: 100 → 200 is too fast, 80 → 160 good, 50 → 100 OK, 40
            // → 80 too slow.
            val r = speak(List(samples) { 200f })
            assertEquals(samples * 2, r.wpm)
            assertEquals(advice, r.paceAdvice)
        }
        // 300 samples would give 600 wpm, but the reported pace stops at 500.
        assertEquals(500, speak(List(300) { 200f }).wpm)
        // Ranges of 20, 100 and 200 Hz step the variety advice from more variation needed, to
        // adequate, to good expressive range.
        assertEquals("More pitch variation needed", speak(listOf(200f, 220f)).varietyAdvice)
        assertEquals("Adequate range", speak(listOf(150f, 250f)).varietyAdvice)
        val wide = speak(listOf(100f, 300f), silentFrames = 2)
        assertEquals("Good expressive range", wide.varietyAdvice)
        // Two voiced and two silent frames give a silence ratio of 2/4; mixing -20 and -80 levels
        // gives zero volume consistency, while equal levels give 1.
        assertEquals(0.5f, wide.silenceRatio, 0.001f)
        assertEquals(0f, wide.volumeConsistency, 0.001f)
        assertEquals(1f, speak(listOf(150f, 250f)).volumeConsistency, 0.001f)
        // A pitch YIN detects counts once.
        coach.startSpeech()
        analyzer.onPitchDetected!!(200f, "G3", 0.9f)
        assertEquals(1, coach.getSpeechAnalysis().pitchCount)
    }
}
