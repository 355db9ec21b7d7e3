/*
 * Scores a voice from readings that a FrequencyAnalyzer pushes through callbacks. startSinging and
 * startSpeech each assign the analyzer's callbacks, so the latest start call decides where
 * readings go. In singing mode, each reading is measured in cents against a target frequency,
 * graded, timed for sustain and published through onSingingUpdate. In speech mode, pitch and
 * volume samples pile up in synchronized lists until getSpeechAnalysis turns them into pace,
 * pitch-range and volume figures.
 */
package com.nordeza.nordeza_music

import kotlinx.coroutines.CoroutineScope
import java.util.Collections
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.log2
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * VocalCoachHandler
 *
 * Two modes:
 *  1. SINGING  -- compare pitch to target note
 *  2. SPEECH   -- analyze pace/pitch variety/volume
 */
class VocalCoachHandler(
    private val analyzer: FrequencyAnalyzer,
    private val scope: CoroutineScope
) {
    // Modes
    enum class Mode { FREE, SINGING, SPEECH }

    var mode: Mode = Mode.FREE
    /**
     * Defaults to 440 Hz labelled A4; startSinging with an argument and setTargetNote always
     * replace the frequency and the name together.
     */
    private var targetFrequency: Float = 440f
    private var targetNoteName: String = "A4"

    // Singing state
    private var singingSamples: MutableList<Float> = mutableListOf()
    /**
     * Holds a meaningful time only while isSustaining is true.
     */
    private var sustainStartMs: Long = 0
    private var isSustaining: Boolean = false
    var singingResult: SingingResult = SingingResult()

    // Speech state
    @Volatile
    private var speechPitches: MutableList<Float> = Collections.synchronizedList(ArrayList())
    @Volatile
    private var speechVolumes: MutableList<Float> = Collections.synchronizedList(ArrayList())
    private var silenceFrames: Int = 0
    /**
     * Built from empty lists, so both counts start at zero; only getSpeechAnalysis replaces it,
     * and only when pitches exist.
     */
    var speechResult: SpeechResult = SpeechResult(
        pitchCount = speechPitches.size,
        volumeCount = speechVolumes.size
    )

    // Callbacks
    var onSingingUpdate: ((SingingResult) -> Unit)? = null
    var onSpeechUpdate: ((SpeechResult) -> Unit)? = null

    // ── Singing Mode ───────────────────────────────────────────

    fun startSinging(targetHz: Float? = null) {
        mode = Mode.SINGING
        // A null argument keeps the previous target, so a restart reuses it.
        if (targetHz != null) {
            targetFrequency = targetHz
            targetNoteName = FrequencyAnalyzer.frequencyToNote(targetHz)
        }
        singingSamples.clear()
        sustainStartMs = 0
        isSustaining = false

        // Readings at or below 30 Hz, or with amplitude at or below 0.01, never reach
        // evaluatePitch.
        analyzer.onPitchDetected = { hz, note, amp ->
            if (hz > 30 && amp > 0.01f) {
                evaluatePitch(hz, note)
            }
        }
    }

    private fun evaluatePitch(hz: Float, note: String) {
        // Cents are 1200 times the base-2 log of the ratio, e.g. 466.16 Hz against 440 Hz gives
        // about 100 cents.
        val cents = (log2(hz / targetFrequency) * 1200.0).roundToInt()
        // A bell curve with a 50-cent spread: 0 cents gives 1.0, 50 gives about 0.61, 100 gives
        // about 0.14.
        val accuracy = exp(-(cents * cents) / (2.0 * 50.0 * 50.0)).toFloat()

        // Bounds are tested from tightest upward on the absolute offset, so the first match wins;
        // 100 cents sharp or flat grades D.
        val grade = when {
            abs(cents) <= 15 -> "A+"
            abs(cents) <= 30 -> "A"
            abs(cents) <= 50 -> "B"
            abs(cents) <= 80 -> "C"
            abs(cents) <= 150 -> "D"
            else -> "F"
        }

        // The 80-cent bound equals the C limit, so grades A+ through C count toward sustain.
        val onPitch = abs(cents) <= 80

        // The timer starts on the first on-pitch reading, and any off-pitch reading ends the run,
        // so the next run counts from zero.
        if (onPitch && !isSustaining) {
            isSustaining = true
            sustainStartMs = System.currentTimeMillis()
        } else if (!onPitch && isSustaining) {
            isSustaining = false
        }

        // Measured at this reading, e.g. a run that began 2500 ms ago reports 2.5.
        val sustainSec = if (isSustaining) (System.currentTimeMillis() - sustainStartMs) / 1000f else 0f

        singingResult = SingingResult(
            currentHz = hz,
            currentNote = note,
            targetHz = targetFrequency,
            targetNote = targetNoteName,
            centsOff = cents,
            accuracy = accuracy,
            grade = grade,
            sustainSec = sustainSec,
            isOnPitch = onPitch
        )
        singingSamples.add(hz)
        onSingingUpdate?.invoke(singingResult)
    }

    // ── Speech Mode ────────────────────────────────────────────

    fun startSpeech() {
        mode = Mode.SPEECH
        speechPitches.clear()
        speechVolumes.clear()
        silenceFrames = 0

        // Both this callback and the peak callback below add to the pitch list.
        analyzer.onPitchDetected = { hz, _, amp ->
            if (hz in 60f..1000f && amp > 0.15f) {
                speechPitches.add(hz)
            }
        }

        // Every peak adds a volume sample; below -60 dB it also counts as silence, and above -50
        // dB an in-range frequency counts as pitch.
        analyzer.onPeakFrequency = { hz, db, _, _ ->
            speechVolumes.add(db)
            if (db < -60) {
                silenceFrames++
            }
            if (hz in 60f..1000f && db > -50) {
                speechPitches.add(hz)
            }
        }
    }

    /**
     * With no pitches, returns only the counts and neither stores the result nor fires
     * onSpeechUpdate.
     */
    fun getSpeechAnalysis(): SpeechResult {
        if (speechPitches.size < 1) {
            return SpeechResult(
                pitchCount = speechPitches.size,
                volumeCount = speechVolumes.size
            )
        }

        // The analyzer keeps adding samples on its own thread while this reads them.
        val p = synchronized(speechPitches) { speechPitches.map { it.toDouble() } }
        val v = synchronized(speechVolumes) { speechVolumes.map { it.toDouble() } }

        val avgPitch = p.average().toFloat()
        val pitchVar = sqrt(p.map { (it - avgPitch) * (it - avgPitch) }.average()).toFloat()
        val pitchLow = p.minOrNull()?.toFloat() ?: 0f
        val pitchHigh = p.maxOrNull()?.toFloat() ?: 0f
        // Assumes two pitch samples per word, with at least one word.
        val wordsEstimated = (speechPitches.size / 2f).coerceAtLeast(1f)
        // Reduces to words times 4, e.g. 90 samples give 45 words and 180, capped at 500.
        val pace = (wordsEstimated / 10f * 60f / 1.5f).roundToInt().coerceAtMost(500)

        // Population standard deviation of the dB levels.
        val volStd = sqrt(v.map { it - v.average() }.map { it * it }.average()).toFloat()
        // A 20 dB spread or more maps to 0, e.g. a 5 dB spread gives 0.75.
        val volConsistency = maxOf(1.0f - (volStd / 20f), 0f)

        // E.g. 30 silent frames out of 120 give 0.25.
        val silenceRatio = if (speechVolumes.isNotEmpty()) silenceFrames.toFloat() / speechVolumes.size else 0f

        // Pace from 90 to 139 falls through to OK.
        val paceAdvice = when {
            pace > 180 -> "Too fast — slow down"
            pace in 140..180 -> "Good pace"
            pace < 90 -> "Too slow — pick up"
            else -> "OK"
        }

        // Spread in Hz between the lowest and highest pitch sample.
        val pitchRange = pitchHigh - pitchLow
        val varietyAdvice = when {
            pitchRange < 30 -> "More pitch variation needed"
            pitchRange > 150 -> "Good expressive range"
            else -> "Adequate range"
        }

        speechResult = SpeechResult(
            wpm = pace,
            avgPitchHz = avgPitch,
            pitchRangeLow = pitchLow,
            pitchRangeHigh = pitchHigh,
            pitchVariation = pitchVar,
            volumeConsistency = volConsistency,
            silenceRatio = silenceRatio,
            paceAdvice = paceAdvice,
            varietyAdvice = varietyAdvice,
            pitchCount = speechPitches.size,
            volumeCount = speechVolumes.size
        )

        // The callback runs on the calling thread before the result is returned.
        onSpeechUpdate?.invoke(speechResult)
        return speechResult
    }

    fun stop() {
        // Only the mode changes; samples and results stay until the next start call clears the
        // samples.
        mode = Mode.FREE
    }

    /**
     * Sustain state is not reset, so the next reading is judged against the new target.
     */
    fun setTargetNote(hz: Float) {
        targetFrequency = hz
        targetNoteName = FrequencyAnalyzer.frequencyToNote(hz)
    }

    // ── Data ───────────────────────────────────────────────────

    data class SingingResult(
        val currentHz: Float = 0f,
        val currentNote: String = "--",
        val targetHz: Float = 440f,
        val targetNote: String = "A4",
        val centsOff: Int = 0,
        val accuracy: Float = 0f,
        val grade: String = "--",
        val sustainSec: Float = 0f,
        val isOnPitch: Boolean = false
    )

    /**
     * pitchCount and volumeCount show how many samples the other figures rest on.
     */
    data class SpeechResult(
        val wpm: Int = 0,
        val avgPitchHz: Float = 0f,
        val pitchRangeLow: Float = 0f,
        val pitchRangeHigh: Float = 0f,
        val pitchVariation: Float = 0f,
        val volumeConsistency: Float = 0f,
        val silenceRatio: Float = 0f,
        val paceAdvice: String = "--",
        val varietyAdvice: String = "--",
        val pitchCount: Int = 0,
        val volumeCount: Int = 0
    )
}
