/*
 * Captures mono 16-bit microphone audio and turns each read into level, spectrum and pitch
 * readings, which it delivers through the callback properties. start() opens the AudioRecord and
 * launches processLoop on the Default dispatcher. Each pass windows the first fftSize samples,
 * runs the in-place FFT into shared buffers, computes RMS and peak dB, and refines the strongest
 * bin. Every fourth frame it also runs YIN on the raw samples, falling back to the FFT peak when
 * YIN finds nothing. stop() clears isRunning and releases the recorder, which ends the loop. The
 * scratch arrays are reused every frame, so only one loop may run at a time.
 */
package com.nordeza.nordeza_music

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.log2
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.roundToInt

/**
 * 频率分析器
 * 通过麦克风采集环境声音，实时分析频率特征
 *
 * 核心算法：
 * 1. AudioRecord 采集原始 PCM 音频
 * 2. 加窗 + FFT 计算频谱
 * 3. 找到主频率峰值 + RMS 音量
 * 4. YIN 音高检测
 */
class FrequencyAnalyzer(
    private val sampleRate: Int = 44100,
    private val fftSize: Int = 2048,
    private val scope: CoroutineScope
) {
    // 回调：返回细粒度频率结果
    var onPeakFrequency: ((peakHz: Float, rmsDb: Float, peakDb: Float, levelDb: Float) -> Unit)? = null
    /**
     * Receives hz = -1 and note "--" when neither YIN nor the FFT fallback finds a usable pitch.
     */
    var onPitchDetected: ((hz: Float, note: String, confidence: Float) -> Unit)? = null
    // 频谱数据回调（给频谱条用）
    var onSpectrum: ((magnitudes: FloatArray) -> Unit)? = null

    private var audioRecord: AudioRecord? = null
    private var isRunning = false
    private var job: Job? = null
    /**
     * Drives the every-second-frame and every-fourth-frame schedules; stop() resets it to zero.
     */
    private var frameCount = 0L

    // FFT 缓冲区
    private val bufferSize = fftSize * 2
    /**
     * Hann taper, zero at both ends (window[0] and window[fftSize - 1]), which reduces spectral
     * leakage from cutting the signal into frames.
     */
    private val window = FloatArray(fftSize) { i ->
        // Hann 窗
        0.5f * (1f - cos(2f * PI.toFloat() * i / (fftSize - 1)))
    }
    private val fftReal = FloatArray(fftSize)
    private val fftImag = FloatArray(fftSize)
    /**
     * Only the lower half of the bins is kept, since a real signal's upper half mirrors it; at
     * 44100 Hz and 2048 points, each bin spans about 21.53 Hz.
     */
    private val magnitude = FloatArray(fftSize / 2)

    // YIN 算法缓冲区（音高检测）
    private val yinBuffer = FloatArray(fftSize / 2)
    /**
     * A normalized-difference dip below this value is accepted as a pitch period.
     */
    private val yinThreshold = 0.1f  // YIN 阈值

    // ─── 简化 FFT（Cooley-Tukey，2^n 点） ───────────────────────────
    private fun fft(real: FloatArray, imag: FloatArray) {
        // In-place radix-2 transform: n must be a power of two, and imag must be the same length
        // as real; results overwrite both arrays.
        val n = real.size
        // 位反转
        var j = 0
        // j is built up incrementally as the bit-reversed index of i; swapping only when i < j
        // exchanges each pair exactly once.
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) {
                val tr = real[i]; real[i] = real[j]; real[j] = tr
                val ti = imag[i]; imag[i] = imag[j]; imag[j] = ti
            }
        }
        // 蝶形运算
        var len = 2
        // Each pass merges sub-transforms of size len/2 into size len, so there are log2(n) passes
        // in all.
        while (len <= n) {
            val half = len / 2
            val angle = -2f * PI.toFloat() / len
            for (i in 0 until n step len) {
                for (k in 0 until half) {
                    val wr = cos((angle * k).toDouble()).toFloat()
                    val wi = sin((angle * k).toDouble()).toFloat()
                    val ur = real[i + k]
                    val ui = imag[i + k]
                    val vr = real[i + k + half] * wr - imag[i + k + half] * wi
                    val vi = real[i + k + half] * wi + imag[i + k + half] * wr
                    real[i + k] = ur + vr
                    imag[i + k] = ui + vi
                    real[i + k + half] = ur - vr
                    imag[i + k + half] = ui - vi
                }
            }
            len = len shl 1
        }
    }

    // ─── 处理音频帧 ─────────────────────────────────────────────────
    private suspend fun processLoop() {
        // Holds up to 2 × fftSize samples per read, but only the first fftSize feed the FFT, RMS
        // and YIN.
        val buffer = ShortArray(bufferSize)
        val yinData = FloatArray(fftSize)  // YIN 用
        while (isRunning) {
            val ar = audioRecord ?: break
            val samplesRead = try {
                ar.read(buffer, 0, buffer.size)
            } catch (_: Exception) { break }
            // Reads that return zero or an error code skip all processing for that iteration.
            if (samplesRead > 0) {
                frameCount++
                // 加窗并准备 FFT
                for (i in fftReal.indices) {
                    // Scales signed 16-bit PCM to roughly -1..1; a short read is zero-padded up to
                    // fftSize.
                    val sample = if (i < samplesRead) buffer[i] / 32768f else 0f
                    fftReal[i] = sample * window[i]
                    fftImag[i] = 0f
                }
                // 填充 YIN 数据（每 4 帧一次）
                if (frameCount % 4 == 0L) {
                    // YIN gets the unwindowed samples, filled on the same frame that runs
                    // yinDetect.
                    for (i in yinData.indices) yinData[i] = if (i < samplesRead) buffer[i] / 32768f else 0f
                }
                // RMS 音量
                val sampleCount = minOf(samplesRead, fftSize)
                var sumSq = 0f
                var peakAmp = 0f
                for (i in 0 until sampleCount) {
                    val s = buffer[i].toFloat() / 32768f
                    sumSq += s * s
                    if (abs(s) > peakAmp) peakAmp = abs(s)
                }
                // A full-scale sine has an RMS of about 0.707, which is about -3 dB; silence maps
                // to the -120 dB floor instead of log10(0).
                val rmsDb = if (sampleCount > 0 && sumSq > 0) 20f * log10(sqrt(sumSq / sampleCount)) else -120f
                val peakDb = if (peakAmp > 0) 20f * log10(peakAmp) else -120f

                // FFT short-time
                fft(fftReal, fftImag)
                val halfN = fftSize / 2
                var maxMag = 0f
                var peakIdx = 0
                for (i in 0 until halfN) {
                    magnitude[i] = sqrt(fftReal[i] * fftReal[i] + fftImag[i] * fftImag[i])
                    if (magnitude[i] > maxMag) { maxMag = magnitude[i]; peakIdx = i }
                }
                // 频谱回调（每 2 帧一次）
                if (frameCount % 2 == 0L) onSpectrum?.invoke(magnitude.copyOf())

                // peakFrequency 精修
                val freqPerBin = sampleRate.toFloat() / fftSize
                // Parabolic fit through the three bins around the peak. For example, at bin 20
                // with neighbours 1, 3, 2: denom = -3, offset = (1 - 2) × 0.5 / -3 ≈ 0.167, so the
                // peak is at about 20.167 × 21.53 ≈ 434 Hz.
                val refinedIdx = if (peakIdx in 1 until fftSize / 2 - 1) {
                    val prev = magnitude[peakIdx - 1]
                    val curr = magnitude[peakIdx]
                    val next = magnitude[peakIdx + 1]
                    val denom = prev - 2 * curr + next
                    if (abs(denom) > 0.0001f) peakIdx.toFloat() + (prev - next) * 0.5f / denom
                    else peakIdx.toFloat()
                } else peakIdx.toFloat()
                val peakFreq = refinedIdx * freqPerBin

                // The levelDb argument receives the same RMS value as rmsDb.
                onPeakFrequency?.invoke(peakFreq, rmsDb, peakDb, rmsDb)

                // YIN 高精度音高检测（每 4 帧一次）
                if (frameCount % 4 == 0L) {
                    val (yinHz, yinConf) = yinDetect(yinData, sampleRate)
                    // YIN wins only when its pitch lies in 50..3000 Hz with confidence above 0.05.
                    val (detectedHz, conf, note) = if (yinHz in 50f..3000f && yinConf > 0.05f) {
                        Triple(yinHz, yinConf, frequencyToNote(yinHz))
                    } else {
                        // YIN 失败 → 用 FFT 峰值兜底
                        val rawFreq = if (peakFreq in 80f..2000f && rmsDb > -50f) peakFreq else -1f
                        val noteStr = if (rawFreq > 0) frequencyToNote(rawFreq) else "--"
                        Triple(rawFreq, if (rmsDb > -50f) 0.15f else 0f, noteStr)
                    }
                    onPitchDetected?.invoke(detectedHz, note, conf)
                }

                // 让出线程
                delay(1)
            }
        }
    }

    // ─── YIN 算法：音高检测 ──────────────────────
    private fun yinDetect(audio: FloatArray, sampleRate: Int): Pair<Float, Float> {
        // With the defaults this is min(2048, 1024) = 1024 lags.
        val tauMax = minOf(audio.size, yinBuffer.size)
        // 差分函数 d(τ)
        yinBuffer[0] = 1f
        var sum2 = 0f
        for (tau in 1 until tauMax) {
            var sum = 0f
            val diff = tauMax - tau
            for (i in 0 until diff) {
                val delta = audio[i] - audio[i + tau]
                sum += delta * delta
            }
            // 归一化差分函数（cumulative mean normalized）
            // Divides by the running sum of the raw differences d(1)..d(τ), so d(τ) is
            // normalized by its cumulative mean.
            sum2 += sum
            yinBuffer[tau] = if (sum2 > 0) sum * tau / sum2 else 1f
        }
        // 找到第一个低于阈值的最小值
        var tau = 2
        // Searching from lag 2 up to 1023 covers roughly 22050 Hz down to about 43 Hz at 44100 Hz.
        while (tau < tauMax && !(yinBuffer[tau] < yinThreshold)) tau++
        if (tau >= tauMax) return Pair(-1f, 0f)
        // 沿下降方向找到局部最小值
        var minTau = tau
        // Slides down to the bottom of the dip rather than stopping at the first value under the
        // threshold.
        while (tau + 1 < tauMax && yinBuffer[tau + 1] < yinBuffer[tau]) { tau++; minTau = tau }
        // 抛物线插值
        val s0 = yinBuffer[minTau - 1]
        val s1 = yinBuffer[minTau]
        val s2 = if (minTau + 1 < yinBuffer.size) yinBuffer[minTau + 1] else s1
        val delta = 0.5f * (s0 - s2) / (s0 - 2f * s1 + s2)
        val precise = minTau + delta
        val freq = sampleRate / precise
        // A deeper dip gives higher confidence; s1 = 0.03 yields 0.97.
        val confidence = (1f - s1).coerceIn(0f, 1f)
        return Pair(freq, confidence)
    }

    // ─── 主控制 ───────────────────────────────────────────────────
    fun start() {
        // Releases any previous recorder and resets frameCount first, so repeated calls never
        // leave two loops or recorders open.
        stop() // 确保清理干净
        try {
            val minBufSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            // The size is in bytes; with the defaults it is at least 8192 bytes, which is 4096
            // samples, matching one full read.
            val bufSize = maxOf(minBufSize, bufferSize * 2)
            audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize)
            // A recorder that failed to initialize is released and no loop is launched.
            if (audioRecord!!.state != AudioRecord.STATE_INITIALIZED) {
                audioRecord?.release(); audioRecord = null
                return
            }
            audioRecord?.startRecording()
            isRunning = true
            // The handler logs a crash in the loop instead of letting it propagate to the scope.
            // The new loop waits for the one stop() cancelled, so two loops never share the buffers.
            val previous = job
            job = scope.launch(Dispatchers.Default + CoroutineExceptionHandler { _, e ->
                Log.e("FreqAnalyzer", "processLoop crashed", e)
            }) {
                previous?.join()
                processLoop()
            }
        } catch (e: Exception) {
            Log.e("FreqAnalyzer", "start() failed", e)
            // Cleans up a recorder that was partly set up.
            stop()
        }
    }

    /**
     * Clearing isRunning first lets the loop exit; nulling audioRecord also makes the loop break
     * at its next check, and cancelling its job ends it at its next delay even if start() runs
     * again before that check.
     */
    fun stop() {
        isRunning = false
        job?.cancel()
        audioRecord?.stop()
        audioRecord?.release()
        audioRecord = null
        frameCount = 0L
    }

    // ─── 频率 → 脑波共振映射 ─────────────────────────────────────
    companion object {
        // ─── 音符名称数组 ──────────────────────────────────────────────
        val NOTE_NAMES = arrayOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")

        /**
         * 将频率映射到最匹配的脑波频段
         * @return 对应的脑波频段描述
         */
        fun frequencyToNordezaBand(freq: Float): String {
            // Upper bounds are inclusive: 8.0 Hz maps to Theta, while 8.01 Hz maps to Alpha.
            return when {
                freq <= 0.5f -> "Delta (<0.5Hz)"
                freq <= 4.0f -> "Delta (0.5-4Hz)"
                freq <= 8.0f -> "Theta (4-8Hz)"
                freq <= 12.0f -> "Alpha (8-12Hz)"
                freq <= 30.0f -> "Beta (12-30Hz)"
                else -> "Gamma (>30Hz)"
            }
        }

        /**
         * 频率转音符名称
         * @param freq 输入频率 (Hz)
         * @return 音符名 (如 "A4")
         */
        fun frequencyToNote(freq: Float): String {
            if (freq <= 0f) return "--"
            // 440 Hz gives MIDI 69, which is "A4"; 261.63 Hz gives 69 - 9 = 60, which is "C4".
            val midi = (12 * log2(freq / 440f) + 69).roundToInt()
            val octave = (midi / 12) - 1
            // The double modulo keeps the index in 0..11 even when midi is negative.
            val noteIndex = ((midi % 12) + 12) % 12
            return "${NOTE_NAMES[noteIndex]}$octave"
        }
    }
}
