/*
 * Synthesizes a stereo binaural or isochronic tone, with optional ambient noise, on a dedicated
 * render thread that streams 16-bit PCM into an AudioTrack. A MediaPlayer plays a music file
 * alongside it. Callers drive everything through updateParams, which writes volatile fields that
 * the render thread rereads on every frame, then starts or stops rendering and the foreground
 * playback service depending on whether binaural or music is active. generateBlock builds each
 * block in order: oscillator, envelope, breathing modulation, ambient generator, per-block gain
 * ramp, fade multiplier, then clipping. Audio focus is held while any source is active, and
 * stopping the service is deferred so a source started meanwhile cancels it.
 */
package com.nordeza.nordeza_music

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.EventChannel
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.tanh

/**
 * 纯Kotlin音频引擎管理器
 * 混合架构：
 *   - 脑波双耳节拍：实时合成 PCM + AudioTrack（可控、可混合）
 *   - 背景音乐：MediaPlayer 播放音频文件
 *   - 两者共存播放
 */
class AudioEngineManager private constructor(
    private val context: Context
) {
    /**
     * Process-wide singleton; callers must call init once before instance returns non-null.
     */
    companion object {
        /**
         * Volatile plus the synchronized second check in init gives double-checked locking, so two
         * racing threads still create only one engine.
         */
        @Volatile
        private var _instance: AudioEngineManager? = null
        val instance: AudioEngineManager? get() = _instance

        /**
         * Returns the existing engine when there is one, otherwise builds it with the application
         * context, so no Activity is held by the singleton.
         */
        fun init(context: Context): AudioEngineManager {
            return _instance ?: synchronized(this) {
                _instance ?: AudioEngineManager(
                    context.applicationContext
                ).also { _instance = it }
            }
        }

        /**
         * Every frame count, phase increment and time conversion below assumes this rate, and the
         * AudioTrack is built with it.
         */
        const val SAMPLE_RATE = 44100

        // 固定步长正弦查表：phase(累加器 0..2π) → 索引(0..4095) → 直接取表，
        // 替代渲染热路径里的 sin() 调用。
        private const val SINE_TABLE_SIZE = 4096
        /**
         * Converts radians to table slots: a phase of π gives 2048, the middle of the table.
         */
        private const val TABLE_SCALE = SINE_TABLE_SIZE / (2.0 * Math.PI)
        /**
         * One full sine period sampled at 4096 points; the table is built once when the companion
         * initialises.
         */
        val sinTable = FloatArray(SINE_TABLE_SIZE) { i ->
            sin(2.0 * Math.PI * i / SINE_TABLE_SIZE).toFloat()
        }
        /**
         * Truncates to a Long and masks with 4095, which wraps any phase into the table because
         * the size is a power of two. A negative phase also lands correctly: -1.0 rad → -651 →
         * 3445, which is 4096 - 651.
         */
        fun fastSin(phase: Double): Float = sinTable[((phase * TABLE_SCALE).toLong() and (SINE_TABLE_SIZE - 1).toLong()).toInt()]

        // 蟋蟀：每组若干短脉冲，组后静音一段
        private const val CRICKET_PULSES = 4
        /**
         * Pulse length in frames: 88 frames is about 2 ms at 44.1 kHz.
         */
        private const val CRICKET_PULSE_LEN = 88
        /**
         * Silent gap after each pulse, about 4 ms.
         */
        private const val CRICKET_PULSE_GAP = 176
        /**
         * Four pulse slots of 264 frames each, so a group spans 1056 frames.
         */
        private const val CRICKET_GROUP_LEN = CRICKET_PULSES * (CRICKET_PULSE_LEN + CRICKET_PULSE_GAP)
        /**
         * 4410 frames is 0.1 s of silence after each group.
         */
        private const val CRICKET_SILENCE_LEN = 4410
        /**
         * Full chirp cycle of 5466 frames, roughly 124 ms.
         */
        private const val CRICKET_CYCLE_LEN = CRICKET_GROUP_LEN + CRICKET_SILENCE_LEN
    }

    // ── 脑波双耳节拍（AudioTrack，可控混合） ──
    private var nordezaTrack: AudioTrack? = null
    /**
     * Render thread handle; stopNordeza takes and clears it, then interrupts and joins it.
     */
    private var nordezaThread: Thread? = null
    /**
     * Loop condition of the render thread. It is set before the thread starts and cleared by
     * stopNordeza to end the loop.
     */
    private var nordezaRunning = false
    // 是否处于"渐隐停止中"(fadeOutAndStop)。此阶段 updateParams 不得再自行启停渲染或服务，
    // 否则会把还在渐隐的脑波又"救活"。
    private var fadingOut = false

    // ── 背景音乐（MediaPlayer） ──
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Receives maps keyed by "type": state changes from pause and resume, and musicComplete when a
     * track ends.
     */
    private var eventSink: EventChannel.EventSink? = null

    // 用于暂停时记录脑波播放状态，恢复时是否需要重新启动
    private var wasNordezaBeforePause = false

    // ── 状态（由 updateParams 更新）──
    @Volatile var isPlaying: Boolean = false
    /**
     * Carrier frequency in Hz, used when independentMode is false.
     */
    @Volatile var baseFrequency: Float = 200f
    /**
     * Split evenly around the carrier: base 200 and beat 10 give 195 Hz left and 205 Hz right.
     */
    @Volatile var beatFrequency: Float = 10f
    @Volatile var amplitude: Float = 0.7f
    /**
     * When true, leftFrequency and rightFrequency are used directly and beatFrequency is ignored.
     */
    @Volatile var independentMode: Boolean = false
    @Volatile var leftFrequency: Float = 200f
    @Volatile var rightFrequency: Float = 210f
    /**
     * Adds the 2nd and 3rd harmonics with weights 0.50, 0.35 and 0.15, in the non-isochronic path
     * only.
     */
    @Volatile var richMode: Boolean = false
    @Volatile var subBass: Boolean = false
    @Volatile var breathingGuide: Boolean = false
    /**
     * Seconds per breathing cycle: 8 gives a 0.125 Hz swell.
     */
    @Volatile var breathingInterval: Float = 8f
    @Volatile var purrBoost: Boolean = false
    // 双耳音量
    @Volatile var binauralVolume: Float = 1.0f
    // 环境音类型：0=无, 1=白噪声, 2=粉红噪声, 3=棕噪声, 4=雨, 5=溪流, 6=海浪, 7=风, 8=蟋蟀
    @Volatile var ambientType: Int = 0
    /**
     * Multiplied by 0.30 before the noise is added, so 1.0 mixes noise at 0.30 of its generated
     * level.
     */
    @Volatile var ambientVolume: Float = 0f
    // 是否启用脑波合成
    @Volatile var binauralEnabled: Boolean = false

    // 音乐模式标记
    @Volatile var musicPlaying: Boolean = false
    // 音乐音量（在双耳混合模式下）
    @Volatile var musicVolume: Float = 1.0f
    // 双耳混合比例：0=纯音乐无脑波, 0.5=各半, 1.0=纯脑波
    @Volatile var mixBalance: Float = 0.5f
    // 双耳声道独立音量 (0.0~1.0)
    @Volatile var leftVolume: Float = 1.0f
    /**
     * Per-channel factor applied only through the target gain in generateBlock.
     */
    @Volatile var rightVolume: Float = 1.0f
    // 脑波层整体增益系数
    @Volatile var musicNordezaMixLevel: Float = 0.35f
    // 脑波波形类型：0=正弦, 1=方波, 2=三角波, 3=锯齿波
    @Volatile var waveformType: Int = 0

    // ── Isochronic 等时调制 ──
    @Volatile var isochronicEnabled: Boolean = false
    /**
     * Pulses per second: 10 gives a 4410-frame envelope period.
     */
    @Volatile var isochronicFrequency: Float = 10.0f
    /**
     * Position inside the current isochronic period, wrapped to 0 at periodFrames.
     */
    private var isoFrameCount = 0L
    private var isoPhaseL = 0.0
    private var isoPhaseR = 0.0

    // ── 独立波形类型 ──
    @Volatile var independentWaveform: Boolean = false
    @Volatile var leftWaveform: Int = 0
    @Volatile var rightWaveform: Int = 0

    /**
     * Time base for the sub-bass and breathing oscillators; it is reset on start and wraps hourly.
     */
    private var renderFrame = 0L
    /**
     * Oscillator phase accumulators in radians, kept in [0, 2π) by one subtraction per frame.
     */
    private var phaseL = 0.0
    private var phaseR = 0.0
    // 粉红噪声滤波器状态
    private var pinkB0 = 0f; private var pinkB1 = 0f; private var pinkB2 = 0f
    private var pinkB3 = 0f; private var pinkB4 = 0f; private var pinkB5 = 0f
    // 棕噪声状态
    private var brownPrev = 0f
    // 平滑增益：每块内从上一块的目标增益线性过渡到新目标，避免增益跳变
    private var smoothGainL = 0.5f
    /**
     * Gain reached at the end of the last block, which is the starting point of the next ramp.
     */
    private var smoothGainR = 0.5f
    // xorshift RNG 状态（startNordeza 时重置）
    private var rngState = 42L

    // ── 系统音频焦点（MAY_DUCK：与其他音频共存）──
    private val audioManager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Kept so the same request object can be passed to abandonAudioFocusRequest.
     */
    private var focusRequest: AudioFocusRequest? = null
    /**
     * Prevents duplicate focus requests and skips abandoning when focus was never granted.
     */
    private var hasAudioFocus = false
    @Volatile private var focusVolumeScale: Float = 1.0f

    /**
     * Only records focus changes; playback and volume are not changed in response.
     */
    private val focusListener: AudioManager.OnAudioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { change ->
        DbgLog.write(context, "FOCUS change=$change")
        Log.i("NordezaEngine", "AudioFocus change: $change")
    }


    /**
     * Asks for transient focus that allows ducking. setWillPauseWhenDucked(false) leaves ducking
     * to the system instead of this listener. On failure or denial hasAudioFocus stays false, so
     * the next start asks again.
     */
    private fun ensureAudioFocus() {
        if (hasAudioFocus) {
            DbgLog.write(context, "FOCUS 复用已有焦点（不重复请求）")
            return
        }
        try {
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                .setWillPauseWhenDucked(false)
                .setOnAudioFocusChangeListener(focusListener)
                .build()
            focusRequest = request
            hasAudioFocus = audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            DbgLog.write(context, "FOCUS 请求(MAY_DUCK) granted=$hasAudioFocus")
        } catch (error: Throwable) {
            DbgLog.write(context, "FOCUS 请求失败 ${error.javaClass.simpleName} ${error.message}")
        }
    }

    /**
     * Called after nordezaRunning is cleared, but it checks binauralEnabled and musicPlaying.
     * Focus is therefore kept while music plays, or while binaural stays enabled during a pause.
     */
    private fun releaseAudioFocusIfIdle() {
        if (shouldKeepAlive()) {
            DbgLog.write(context, "FOCUS 保留（还有音源在放）")
            return
        }
        if (!hasAudioFocus) return
        val request = focusRequest ?: return
        try {
            audioManager.abandonAudioFocusRequest(request)
        } catch (_: Throwable) {}
        hasAudioFocus = false
        DbgLog.write(context, "FOCUS 已释放（无音源）")
    }

    /**
     * Fills stereo with frames interleaved L,R floats in [-1, 1]. With amplitude 0.7,
     * binauralVolume 1, mixBalance 0.5, mix level 0.35 and channel volume 1, the target gain is
     * 0.7 × 0.175 = 0.1225.
     */
    private fun generateBlock(stereo: FloatArray, frames: Int) {
        // 目标增益：包含振幅、双耳音量、混合比例与左右声道音量
        val targetLeftGain = amplitude * binauralVolume * (mixBalance * musicNordezaMixLevel) * leftVolume
        // Ambient noise is added before this gain is applied, so mixBalance 0 or amplitude 0
        // silences the noise as well.
        val targetRightGain = amplitude * binauralVolume * (mixBalance * musicNordezaMixLevel) * rightVolume

        // Per-frame step of a linear ramp. Going from 0.5 to 0.1225 over 1024 frames, each frame
        // moves by about -0.000369, so parameter changes never jump within a block.
        val incL = (targetLeftGain - smoothGainL) / frames
        val incR = (targetRightGain - smoothGainR) / frames

        // Write cursor into stereo, advanced by two per frame.
        var idx = 0
        for (i in 0 until frames) {
            // 帧计数每小时回绕，避免 float 时间精度下降
            if (renderFrame > SAMPLE_RATE.toLong() * 3600L) {
                renderFrame = 0
            }

            // Read before the increment, so the first frame after start is at t = 0.
            val currentTime = renderFrame.toFloat() / SAMPLE_RATE
            renderFrame++

            var wavL = 0f
            var wavR = 0f

            // When binaural is disabled both oscillator paths are skipped, and the breathing and
            // ambient stages are gated off too, leaving only silence shaped by gain.
            if (binauralEnabled) {
                // The isochronic path plays the carrier without a beat split. Both ears share one
                // frequency unless independentMode is on, and a periodic amplitude envelope does
                // the entrainment.
                if (isochronicEnabled) {
                    val freqL = if (independentMode) leftFrequency else baseFrequency
                    val freqR = if (independentMode) rightFrequency else baseFrequency
                    
                    // Increment per frame is 2π·f/44100: 200 Hz gives about 0.0285 rad. A single
                    // subtraction keeps the phase in range as long as f stays below the sample
                    // rate.
                    phaseL += freqL * 2.0 * Math.PI / SAMPLE_RATE
                    if (phaseL >= 2.0 * Math.PI) phaseL -= 2.0 * Math.PI
                    phaseR += freqR * 2.0 * Math.PI / SAMPLE_RATE
                    if (phaseR >= 2.0 * Math.PI) phaseR -= 2.0 * Math.PI

                    val baseL = waveformSample(phaseL, if (independentWaveform) leftWaveform else waveformType)
                    // Without independentMode the right ear reuses the left sample, so both
                    // channels are identical.
                    val baseR = if (independentMode) waveformSample(phaseR, if (independentWaveform) rightWaveform else waveformType) else baseL

                    // Frames per pulse, truncated: 44100 / 10 = 4410. A rate above 44100, or a
                    // negative one, gives 0 or less, and the envelope is skipped (gain 1).
                    val periodFrames = (SAMPLE_RATE.toFloat() / isochronicFrequency).toLong()
                    // The envelope shape is chosen by waveformType, the same index that picks the
                    // oscillator waveform.
                    val envGain = if (periodFrames > 0) isochronicEnvelope(isoFrameCount, periodFrames, waveformType) else 1.0f
                    isoFrameCount++
                    if (periodFrames > 0 && isoFrameCount >= periodFrames) isoFrameCount = 0
                    wavL = baseL * envGain
                    wavR = baseR * envGain
                } else {
                    val freqL: Float
                    val freqR: Float
                    if (independentMode) {
                        freqL = leftFrequency
                        freqR = rightFrequency
                    } else {
                        // The beat is split symmetrically, so the carrier stays centred between
                        // the two ears.
                        val beatHalf = beatFrequency / 2f
                        freqL = baseFrequency - beatHalf
                        freqR = baseFrequency + beatHalf
                    }

                    // Without independentWaveform both ears use waveformType.
                    val waveL = if (independentWaveform) leftWaveform else waveformType
                    val waveR = if (independentWaveform) rightWaveform else waveformType

                    phaseL += freqL * 2.0 * Math.PI / SAMPLE_RATE
                    if (phaseL >= 2.0 * Math.PI) phaseL -= 2.0 * Math.PI

                    phaseR += freqR * 2.0 * Math.PI / SAMPLE_RATE
                    if (phaseR >= 2.0 * Math.PI) phaseR -= 2.0 * Math.PI

                    wavL = waveformSample(phaseL, waveL)
                    wavR = waveformSample(phaseR, waveR)

                    // Harmonic phases are plain multiples and may exceed 2π; fastSin masking and
                    // the % in waveformSample wrap them.
                    if (richMode) {
                        wavL = wavL * 0.50f + waveformSample(phaseL * 2.0, waveL) * 0.35f + waveformSample(phaseL * 3.0, waveL) * 0.15f
                        wavR = wavR * 0.50f + waveformSample(phaseR * 2.0, waveR) * 0.35f + waveformSample(phaseR * 3.0, waveR) * 0.15f
                    }

                    if (subBass) {
                        // A 40 Hz tone is taken from the frame clock rather than an accumulator
                        // and added equally to both ears at 0.30.
                        val bassOsc = fastSin(currentTime * 2.0 * Math.PI * 40.0)
                        val bassGain = 0.30f
                        wavL += bassOsc * bassGain
                        wavR += bassOsc * bassGain
                    }

                    if (purrBoost) {
                        // 88200 frames is 2 s at 44.1 kHz.
                        if (renderFrame % 88200L == 0L) // 每 2 秒打印一次
                            Log.i("BwCatPurr", "Render: purrBoost=ON frame=$renderFrame")
                        // Mixes in the second harmonic at a quarter, ahead of the tanh saturation
                        // chosen at the output stage.
                        wavL = wavL * 0.75f + waveformSample(phaseL * 2.0, waveL) * 0.25f
                        wavR = wavR * 0.75f + waveformSample(phaseR * 2.0, waveR) * 0.25f
                    }
                }
            }

            // 呼吸引导：按 breathingInterval 周期调制音量
            if (breathingGuide && binauralEnabled) {
                // One cycle every breathingInterval seconds.
                val breathPhase = (currentTime * 2.0 * Math.PI) / breathingInterval
                // Maps the sine to 0..1; squaring it leaves peaks at 1 and mid-points at 0.25, so
                // the quiet part of the cycle is longer.
                val breathGain = (fastSin(breathPhase) + 1f) / 2f
                val envelope = breathGain * breathGain
                wavL *= envelope
                wavR *= envelope
            }

            // 叠加环境音
            if (binauralEnabled && ambientVolume > 0f) {
                // A type change is detected here on the render thread, so the generator for the
                // new type starts from zeroed state.
                if (ambientType != lastAmbientType) {
                    resetAmbientState()
                    lastAmbientType = ambientType
                }
                var noiseL = 0f
                var noiseR = 0f
                when (ambientType) {
                    1 -> { // 白噪声
                        // Uniform noise scaled to ±1.3; the later clamp or tanh limits the sum.
                        noiseL = rngSigned() * 1.3f
                        noiseR = rngSigned() * 1.3f
                    }
                    2 -> { // 粉红噪声
                        noiseL = pinkNoise() * 0.7f
                        noiseR = pinkNoise() * 0.7f
                    }
                    3 -> { // 棕噪声
                        // The 0.9 leak bounds the walk at 0.3·0.9/(1-0.9) = 2.7, about 0.24 after
                        // the 0.09 scale. Left and right take consecutive steps of one state, so
                        // the channels are strongly correlated.
                        brownPrev = (brownPrev + rngSigned() * 0.3f) * 0.9f
                        noiseL = brownPrev * 0.09f
                        brownPrev = (brownPrev + rngSigned() * 0.3f) * 0.9f
                        noiseR = brownPrev * 0.09f
                    }
                    4 -> { // RAIN
                        val s = rainSample()
                        noiseL = s.first; noiseR = s.second
                    }
                    5 -> { // STREAM
                        val s = streamSample()
                        noiseL = s.first; noiseR = s.second
                    }
                    6 -> { // OCEAN
                        val s = oceanSample()
                        noiseL = s.first; noiseR = s.second
                    }
                    7 -> { // WIND
                        val s = windSample()
                        noiseL = s.first; noiseR = s.second
                    }
                    8 -> { // CRICKET
                        val s = cricketSample()
                        noiseL = s.first; noiseR = s.second
                    }
                }
                // Volume 0.5 adds noise at 0.15 of its generated level, before the channel gain.
                val noiseAmp = ambientVolume * 0.30f
                wavL += noiseL * noiseAmp
                wavR += noiseR * noiseAmp
            }

            // 增益在块内线性渐变
            val gl = smoothGainL + incL
            val gr = smoothGainR + incR
            smoothGainL = gl
            smoothGainR = gr

            var outSampleL = wavL * gl
            var outSampleR = wavR * gr

            // 渐隐停止阶段：在 fadeDurationSec 内线性衰减到 0
            if (fadingOut) {
                // Linear fade from elapsed time: with a 0.3 s fade, frame 6615 (0.15 s) gets 0.5,
                // and the max keeps the multiplier at 0 afterwards.
                val fadeMult = max(0f, 1f - fadeElapsed / fadeDurationSec)
                fadeElapsed += 1f / SAMPLE_RATE
                outSampleL *= fadeMult
                outSampleR *= fadeMult
            }

            // purrBoost 时用 tanh 软饱和，否则硬限幅
            if (purrBoost) {
                stereo[idx++] = tanh(outSampleL.toDouble()).toFloat()
                stereo[idx++] = tanh(outSampleR.toDouble()).toFloat()
            } else {
                stereo[idx++] = clamp(outSampleL)
                stereo[idx++] = clamp(outSampleR)
            }
        }

        // 块结束时增益对齐目标值
        smoothGainL = targetLeftGain
        smoothGainR = targetRightGain
    }

    /**
     * Hard limit to [-1, 1], also used by every ambient generator.
     */
    private fun clamp(v: Float): Float = max(-1f, min(1f, v))

    /**
     * Type 1 is a ±0.8 square following the sign of the sine. Type 2 is a triangle from -0.9 up to
     * 0.9 at half period and back. Type 3 is a saw from -0.8 to 0.8. Any other value falls back to
     * sine.
     */
    private fun waveformSample(phase: Double, type: Int): Float {
        return when (type) {
            1 -> if (fastSin(phase) >= 0f) 0.8f else -0.8f
            2 -> {
                // Normalised position in the period: t = 0.25 gives 0 on the rising edge of the
                // triangle.
                val t = phase % (2.0 * Math.PI) / (2.0 * Math.PI)
                ((if (t < 0.5) t * 4.0 - 1.0 else 3.0 - t * 4.0) * 0.9).toFloat()
            }
            3 -> ((phase % (2.0 * Math.PI) / (2.0 * Math.PI) * 2.0 - 1.0) * 0.8).toFloat()
            else -> fastSin(phase)
        }
    }

    // 等时脉冲包络：type 0=sin²，1=三角，2=梯形，3=快起指数衰减
    private fun isochronicEnvelope(frameInPeriod: Long, periodFrames: Long, type: Int): Float {
        if (periodFrames <= 0L) return 0f
        val t = frameInPeriod.toFloat() / periodFrames
        return when (type) {
            1 -> if (t < 0.5f) t * 2f else (1f - t) * 2f
            2 -> if (t < 0.1f) t / 0.1f else if (t < 0.8f) 1f else (1f - t) / 0.2f
            3 -> {
                val attack = if (t < 0.15f) t / 0.15f else 1f
                val decay = exp(-(t - 0.15f) * 8.0).toFloat()
                if (t < 0.15f) attack * 0.95f else min(attack, decay)
            }
            else -> {
                val s = sin(t * Math.PI.toFloat())
                s * s
            }
        }
    }

    /**
     * Six leaky integrators with different decay rates are summed with a direct white term, which
     * tilts the white spectrum toward low frequencies. The sum is divided by 6 to bring the level
     * down. Every call advances the shared state, so the left and right calls get consecutive
     * samples.
     */
    private fun pinkNoise(): Float {
        val white = rngSigned()
        pinkB0 = 0.99886f * pinkB0 + white * 0.0555179f
        pinkB1 = 0.99332f * pinkB1 + white * 0.0750759f
        pinkB2 = 0.969f * pinkB2 + white * 0.153852f
        pinkB3 = 0.8665f * pinkB3 + white * 0.3104856f
        pinkB4 = 0.55f * pinkB4 + white * 0.5329522f
        pinkB5 = -0.7616f * pinkB5 + white * 0.016898f
        return (white * 0.5362f + (pinkB0 + pinkB1 + pinkB2 + pinkB3 + pinkB4 + pinkB5)) / 6f
    }

    /**
     * Applies only the keys that are present and non-null; other fields keep their values. Numbers
     * may be any Number subtype, but a value of the wrong kind makes the cast throw. After the
     * fields are set, rendering and the service are started or stopped to match the new state.
     */
    fun updateParams(params: Map<String, Any?>) {
        (params["binauralEnabled"] as Boolean?)?.let { binauralEnabled = it }
        (params["baseFrequency"] as Number?)?.toFloat()?.let { baseFrequency = it }
        (params["beatFrequency"] as Number?)?.toFloat()?.let { beatFrequency = it }
        (params["amplitude"] as Number?)?.toFloat()?.let { amplitude = it }

        (params["independentMode"] as Boolean?)?.let { independentMode = it }
        (params["leftFrequency"] as Number?)?.toFloat()?.let { leftFrequency = it }
        (params["rightFrequency"] as Number?)?.toFloat()?.let { rightFrequency = it }
        (params["richMode"] as Boolean?)?.let { richMode = it }
        (params["subBass"] as Boolean?)?.let { subBass = it }

        (params["breathingGuide"] as Boolean?)?.let { breathingGuide = it }
        (params["breathingInterval"] as Number?)?.toFloat()?.let { breathingInterval = it }

        (params["purrBoost"] as Boolean?)?.let { 
            purrBoost = it
            Log.i("BwCatPurr", "Kotlin purrBoost=$purrBoost (from Dart: $it)")
        }
        (params["binauralVolume"] as Number?)?.toFloat()?.let { binauralVolume = it }

        (params["ambientType"] as Number?)?.toInt()?.let { ambientType = it }
        (params["ambientVolume"] as Number?)?.toFloat()?.let { ambientVolume = it }

        (params["isPlaying"] as Boolean?)?.let { isPlaying = it }
        (params["musicPlaying"] as Boolean?)?.let { musicPlaying = it }
        (params["musicVolume"] as Number?)?.toFloat()?.let { 
            // Music volume is applied straight to the player when present.
            musicVolume = it
            mediaPlayer?.setVolume(musicVolume, musicVolume)
        }
        (params["mixBalance"] as Number?)?.toFloat()?.let { 
            // mixBalance is applied after musicVolume, so when both arrive its 1 - balance wins:
            // balance 0.3 puts music at 0.7.
            mixBalance = it 
            mediaPlayer?.setVolume(1f - mixBalance, 1f - mixBalance)
        }
        (params["leftVolume"] as Number?)?.toFloat()?.let { leftVolume = it }
        (params["rightVolume"] as Number?)?.toFloat()?.let { rightVolume = it }

        (params["musicNordezaMixLevel"] as Number?)?.toFloat()?.let { musicNordezaMixLevel = it }
        (params["isochronicEnabled"] as Boolean?)?.let { isochronicEnabled = it }
        (params["isochronicMode"] as Boolean?)?.let { isochronicEnabled = it }
        (params["isochronicFrequency"] as Number?)?.toFloat()?.let { isochronicFrequency = it }
        (params["waveformType"] as Number?)?.toInt()?.let { waveformType = it }
        (params["independentWaveform"] as Boolean?)?.let { independentWaveform = it }
        (params["leftWaveform"] as Number?)?.toInt()?.let { leftWaveform = it }
        (params["rightWaveform"] as Number?)?.toInt()?.let { rightWaveform = it }

        // 渐隐停止期间（fadingOut=true）不再启停脑波或服务，统一由 stopAll 收尾，
        // 避免把正在停止的脑波和前台服务重新启动。
        if (!fadingOut) {
            // Computed from the new flags, before any start or stop below.
            val keepAlive = shouldKeepAlive()
            DbgLog.write(context, "PARAMS binauralEnabled=$binauralEnabled musicPlaying=$musicPlaying nordezaRunning=$nordezaRunning keepAlive=$keepAlive")

            if (binauralEnabled && !nordezaRunning) {
                startNordeza()
            }

            if (!binauralEnabled && nordezaRunning) {
                stopNordeza()
            }

            // Starting the service also cancels any stop still queued.
            if (keepAlive) {
                startPlaybackService()
            } else {
                stopPlaybackService()
            }
        }
    }

    /**
     * Main-thread handler that delays the service stop.
     */
    private val stopServiceHandler = Handler(Looper.getMainLooper())
    /**
     * Rechecks at run time, so a source started during the delay keeps the service running. The
     * stop is sent as a STOP_SERVICE action through startService, and failures are only logged.
     */
    private val stopServiceRunnable = Runnable {
        if (shouldKeepAlive()) {
            DbgLog.write(context, "STOP_SERVICE 延迟到期但已有音源，取消停止")
            return@Runnable
        }
        DbgLog.write(context, "STOP_SERVICE 延迟到期，真正停止\n" + Log.getStackTraceString(Throwable()))
        try {
            val stopIntent = Intent(context, NordezaPlaybackService::class.java).apply {
                action = "com.nordeza.audio.STOP_SERVICE"
            }
            context.startService(stopIntent)
        } catch (e: Throwable) {
            Log.e("NordezaEngine", "stopPlaybackService 失败: ${e.javaClass.simpleName} ${e.message}")
        }
    }

    /** 渐隐停止：在 durationSec 内把脑波输出降到 0，到时后 stopAll */
    private var fadeElapsed = 0f
    /**
     * Fade state read and advanced by the render thread on every frame while fadingOut is set.
     */
    private var fadeDurationSec = 0.3f
    /**
     * stopAll clears every pending callback on this handler.
     */
    private val fadeHandler = Handler(Looper.getMainLooper())
    /**
     * Ignored if a fade is already running or nothing is rendering. stopAll is posted after
     * durationSec (2.5 s → 2500 ms), which is about when the render-side multiplier reaches 0.
     */
    fun fadeOutAndStop(durationSec: Float) {
        if (fadingOut || !nordezaRunning) return
        fadingOut = true
        fadeDurationSec = durationSec
        fadeElapsed = 0f
        fadeHandler.postDelayed({ stopAll() }, (durationSec * 1000).toLong())
    }
    /** 上一次渲染时的环境子模式（供渲染线程判定是否重置环境音状态） */
    private var lastAmbientType = 0
    /** 重置环境音的渲染侧状态（切换环境子模式时调用） */
    private fun resetAmbientState() {
        rainLpL = 0f; rainLpR = 0f; rainSamplesUntilDrop = 0; rainDropFramesLeft = 0; rainDropPhase = 0f
        streamLpL = 0f; streamLpR = 0f; streamLfoPhase = 0f
        streamBubbleFramesLeft = 0; streamBubblePhase = 0f; streamBubbleFreq = 0f
        oceanEnvPhase = 0f; oceanPeriod = 8f; oceanEnvOffset = 1.2f
        oceanBrown = 0f; oceanSwellL = 0f; oceanSwellR = 0f; oceanFoamHp = 0f; oceanFoamPrev = 0f
        windLpL = 0f; windLpR = 0f; windBrownPrev = 0f; windModPhase = 0f
        windWhistlePhase = 0f; windWhistleFreq = 1200f; windWhistleCountdown = 0
        cricketPhase1 = 0f; cricketPhase2 = 0f; cricketCyclePos = 0
        pinkB0 = 0f; pinkB1 = 0f; pinkB2 = 0f; pinkB3 = 0f; pinkB4 = 0f; pinkB5 = 0f
        brownPrev = 0f
    }
    // xorshift RNG
    private fun rngNext(): Long {
        // Xorshift with shifts 13, 7 and 17; shr keeps the sign bit, and the result is also the
        // new state.
        var x = rngState
        x = x xor (x shl 13); x = x xor (x shr 7); x = x xor (x shl 17)
        rngState = x; return rngState
    }
    private fun rngSigned(): Float {
        // Takes 16 bits of the state and centres them: 0 → -1, 32768 → 0, 65535 → about 0.99997.
        val u = (rngNext() ushr 16).toInt() and 0xFFFF
        return (u - 32768) / 32768f
    }
    // 雨
    private var rainLpL = 0f; private var rainLpR = 0f
    /**
     * Countdown to the next drop, remaining frames of the current drop, and its oscillator phase.
     */
    private var rainSamplesUntilDrop = 0; private var rainDropFramesLeft = 0; private var rainDropPhase = 0f
    // 溪流
    private var streamLpL = 0f; private var streamLpR = 0f; private var streamLfoPhase = 0f
    private var streamBubbleFramesLeft = 0; private var streamBubblePhase = 0f; private var streamBubbleFreq = 0f
    /**
     * Hiss is noise minus a one-pole low-pass (a = 0.12), which keeps the upper band. A new drop
     * is scheduled every 400–3400 frames and lasts 200–600 frames; scheduling can cut short a drop
     * still sounding.
     */
    private fun rainSample(): Pair<Float, Float> {
        val a = 0.12f
        val noiseL = rngSigned(); val noiseR = rngSigned()
        rainLpL += a * (noiseL - rainLpL); rainLpR += a * (noiseR - rainLpR)
        val hissL = (noiseL - rainLpL) * 0.5f; val hissR = (noiseR - rainLpR) * 0.5f
        var outL = hissL; var outR = hissR
        if (rainDropFramesLeft > 0) {
            // 0.4 rad per frame is about 2.8 kHz. The factor rises from 1 - left/600 toward 1 as
            // the drop runs out, and the right copy is scaled by a random 0.5–1.
            rainDropFramesLeft--; rainDropPhase += 0.4f
            val decay = max(0f, min(1f, 1f - rainDropFramesLeft / 600f))
            val drop = decay * sin(rainDropPhase) * 0.7f
            outL += drop; outR += drop * (0.5f + 0.5f * abs(rngSigned()))
        }
        if (rainSamplesUntilDrop <= 0) {
            rainSamplesUntilDrop = 400 + (abs(rngSigned()) * 3000f).toInt()
            rainDropFramesLeft = 200 + (abs(rngSigned()) * 400f).toInt(); rainDropPhase = 0f
        }
        rainSamplesUntilDrop--
        return clamp(outL) to clamp(outR)
    }
    /**
     * A heavy low-pass (a = 0.02) gives a rumble, and a 0.4 Hz LFO swings its level between 0.3
     * and 1.0. When no bubble is sounding, each frame starts one with probability 0.0033, about
     * every 300 frames on average. A bubble lasts 100–300 frames at 1200–2000 Hz.
     */
    private fun streamSample(): Pair<Float, Float> {
        val a = 0.02f
        val noiseL = rngSigned(); val noiseR = rngSigned()
        streamLpL += a * (noiseL - streamLpL); streamLpR += a * (noiseR - streamLpR)
        streamLfoPhase += 5.6990346e-5f // 0.4 Hz
        val lfo = 0.65f + 0.35f * sin(streamLfoPhase)
        var outL = streamLpL * lfo; var outR = streamLpR * lfo
        if (streamBubbleFramesLeft > 0) {
            streamBubbleFramesLeft--
            streamBubblePhase += streamBubbleFreq * 2f * Math.PI.toFloat() / SAMPLE_RATE
            // A half-sine arc over a 300-frame span; shorter bubbles start partway along it.
            val decay = sin((1f - streamBubbleFramesLeft / 300f) * Math.PI.toFloat())
            outL += sin(streamBubblePhase) * decay * 0.15f
            // The right ear runs at 1.03 times the phase, so the bubble sounds slightly detuned
            // between ears.
            outR += decay * sin(streamBubblePhase * 1.03f) * 0.15f
        }
        if (streamBubbleFramesLeft <= 0 && abs(rngSigned()) < 0.0033f) {
            streamBubbleFramesLeft = 100 + (abs(rngSigned()) * 200f).toInt()
            streamBubbleFreq = 1200f + abs(rngSigned()) * 800f; streamBubblePhase = 0f
        }
        return clamp(outL) to clamp(outR)
    }
    // 海浪
    private var oceanEnvPhase = 0f; private var oceanPeriod = 8f; private var oceanEnvOffset = 1.2f
    /**
     * Low-pass noise memories for the rumble and each swell channel.
     */
    private var oceanBrown = 0f; private var oceanSwellL = 0f; private var oceanSwellR = 0f
    private var oceanFoamHp = 0f; private var oceanFoamPrev = 0f
    /**
     * Each wave follows an envelope over a randomly chosen period, and the right ear lags by
     * oceanEnvOffset seconds so the wave moves across the ears. After each period the next period
     * is drawn from 5–12 s and the offset from 0.6–2.2 s.
     */
    private fun oceanSample(): Pair<Float, Float> {
        val wrap = 0.4f
        var oceanEnvPhaseB = oceanEnvPhase + oceanEnvOffset
        if (oceanEnvPhaseB >= oceanPeriod) oceanEnvPhaseB -= oceanPeriod
        // 包络：前 40% 周期正弦上升，之后指数衰减，底噪 0.06
        fun env(p: Float): Float {
            // Rises as a sine to 1 at 40% of the period, then decays exponentially to about 0.015
            // at its end. The 0.94 scale and 0.06 floor keep a constant bed of sound.
            val v = if (p / oceanPeriod < wrap) sin(p * Math.PI.toFloat() / oceanPeriod / 0.8f)
            else exp(-(p / oceanPeriod - wrap) * 7f)
            return v * 0.94f + 0.06f
        }
        val a = 0.008f
        oceanBrown = oceanBrown + a * (rngSigned() - oceanBrown)
        val pinkL = pinkNoise(); val pinkR = pinkNoise()
        oceanSwellL += 0.02f * (pinkL - oceanSwellL)
        oceanSwellR += 0.02f * (pinkR - oceanSwellR)
        val rumble = oceanBrown * 0.4f
        val swellL = oceanSwellL - rumble; val swellR = oceanSwellR - rumble
        val foamSpan = 0.35f; val foamStartRatio = 0.65f
        val foamHp: Float
        // Fraction of the rise portion; foam sounds while it is 0.65–1, which is 26%–40% of the
        // period, about 2.1–3.2 s of an 8 s wave.
        val p = oceanEnvPhase / oceanPeriod / wrap
        if (p in foamStartRatio..1f) {
            val foamT = (p - foamStartRatio) / foamSpan
            val foamEnv = sin(foamT * Math.PI.toFloat())
            // Differencing successive white samples leaves mostly high frequencies, shaped by a
            // half-sine over the foam span.
            val whiteN = rngSigned(); foamHp = (whiteN - oceanFoamPrev) * foamEnv * 0.7f; oceanFoamHp = foamHp; oceanFoamPrev = whiteN
        } else { foamHp = 0f; oceanFoamHp = 0f; oceanFoamPrev = 0f }
        val outGainL = env(oceanEnvPhase); val outGainR = env(oceanEnvPhaseB)
        oceanEnvPhase += 1f / SAMPLE_RATE
        if (oceanEnvPhase >= oceanPeriod) {
            oceanEnvPhase -= oceanPeriod
            oceanPeriod = 5f + abs(rngSigned()) * 7f; oceanEnvOffset = 0.6f + abs(rngSigned()) * 1.6f
        }
        // Net mix per ear is 0.4·swell + 0.34·brown (−0.16 from the rumble term plus 0.5 from
        // warm), plus foam.
        val warm = oceanBrown * 0.5f
        val outL = swellL * 0.4f + warm + foamHp
        val outR = swellR * 0.4f + warm + foamHp
        // Each ear's envelope is applied after clamping, so the result stays within ±1.
        return clamp(outL) * outGainL to clamp(outR) * outGainR
    }
    // 风
    private var windLpL = 0f; private var windLpR = 0f; private var windBrownPrev = 0f; private var windModPhase = 0f
    private var windWhistlePhase = 0f; private var windWhistleFreq = 1200f; private var windWhistleCountdown = 0
    /**
     * The left source is a random walk with ±0.015 steps clamped to ±1. The right ear mixes 0.95
     * of it with its own noise, so the two channels are correlated but not equal. Both pass a
     * low-pass (a = 0.04) and share a gust modulator.
     */
    private fun windSample(): Pair<Float, Float> {
        val a = 0.04f
        val brownL = clamp(rngSigned() * 0.015f + windBrownPrev); windBrownPrev = brownL
        windLpL += a * (brownL - windLpL)
        windLpR += a * ((rngSigned() * 0.1f + brownL * 0.95f) - windLpR)
        // 0.12 Hz modulation; random jitter of up to ±0.2 rad and a floor of 0.15 keep the gusts
        // irregular and never fully silent.
        windModPhase += 1.7097103e-5f // 0.12 Hz
        val mod = max(0.15f, min(1f, 0.5f + 0.5f * sin(rngSigned() * 0.2f + windModPhase)))
        var outL = windLpL * mod; var outR = windLpR * mod
        if (windWhistleCountdown <= 0) {
            // When idle, a whistle starts with probability 0.000033 per frame, about 1.5 times per
            // second on average. It lasts 22050–66150 frames (0.5–1.5 s) at 800–2200 Hz and fades
            // out linearly over its last 22050 frames.
            if (abs(rngSigned()) < 0.000033f) {
                windWhistleCountdown = (abs(rngSigned()) * SAMPLE_RATE).toInt() + 22050
                windWhistleFreq = 800f + abs(rngSigned()) * 1400f; windWhistlePhase = 0f
            }
        } else {
            windWhistleCountdown--
            windWhistlePhase += windWhistleFreq * 2f * Math.PI.toFloat() / SAMPLE_RATE
            val gain = 0.08f * min(1f, windWhistleCountdown / 22050f)
            outL += sin(windWhistlePhase) * gain; outR += sin(windWhistlePhase * 1.02f) * gain
        }
        return clamp(outL) to clamp(outR)
    }
    // 蟋蟀
    private var cricketPhase1 = 0f; private var cricketPhase2 = 0f; private var cricketCyclePos = 0
    /**
     * Walks a 5466-frame cycle: the first 1056 frames hold four slots of 264 frames, each with 88
     * sounding frames, and the rest is silent. Pulses get a half-sine envelope at 0.20 peak, with
     * different carriers per ear. The carrier phases advance only while sounding.
     */
    private fun cricketSample(): Pair<Float, Float> {
        val pos = cricketCyclePos; cricketCyclePos++
        if (cricketCyclePos >= CRICKET_CYCLE_LEN) cricketCyclePos = 0
        if (pos >= CRICKET_GROUP_LEN) return 0f to 0f
        val pulseInstance = pos % (CRICKET_PULSE_LEN + CRICKET_PULSE_GAP)
        if (pulseInstance >= CRICKET_PULSE_LEN) return 0f to 0f
        cricketPhase1 += 0.68388414f // 2π·4800/44100
        cricketPhase2 += 0.7266269f // 2π·5100/44100
        val amp = sin(pulseInstance * Math.PI.toFloat() / CRICKET_PULSE_LEN)
        val out = 0.20f * amp
        return sin(cricketPhase1) * out to sin(cricketPhase2) * out
    }

    /**
     * Cancels any queued stop first, so starting always wins over an earlier stop request.
     * Failures are logged and not rethrown.
     */
    private fun startPlaybackService() {
        stopServiceHandler.removeCallbacks(stopServiceRunnable)
        try {
            val serviceIntent = Intent(context, NordezaPlaybackService::class.java).apply {
                action = "com.nordeza.audio.START_SERVICE"
            }
            context.startForegroundService(serviceIntent)
        } catch (t: Throwable) {
            DbgLog.write(context, "START_SERVICE 失败 ${t.javaClass.simpleName} ${t.message}")
            Log.e("NordezaEngine", "startPlaybackService 失败: ${t.javaClass.simpleName} ${t.message}")
        }
    }

    /**
     * Records whether rendering was running before stopping it. Music is paused, not stopped, so
     * musicPlaying stays true and the service and focus are kept.
     */
    fun pause() {
        wasNordezaBeforePause = nordezaRunning
        pauseMusic()
        if (nordezaRunning) {
            stopNordeza()
        }
        eventSink?.success(mapOf("type" to "state", "data" to "paused"))
    }

    /**
     * Restarts rendering only if it ran before the pause; the flag is cleared so a second resume
     * does not restart it.
     */
    fun resume() {
        resumeMusic()
        if (wasNordezaBeforePause) {
            wasNordezaBeforePause = false
            startNordeza()
            startPlaybackService()
        }
        eventSink?.success(mapOf("type" to "state", "data" to "playing"))
    }

    /**
     * Pass null to detach; every send uses a null-safe call.
     */
    fun setEventSink(sink: EventChannel.EventSink?) {
        eventSink = sink
    }

    // 获取音乐状态
    fun getCurrentPosition(): Int = try { mediaPlayer?.currentPosition ?: 0 } catch (e: Exception) { 0 }
    fun getCurrentDuration(): Int = try { mediaPlayer?.duration ?: 0 } catch (e: Exception) { 0 }
    /**
     * Reports the flags, not whether sound is actually coming out.
     */
    fun isAnyAudioPlaying(): Boolean {
        return shouldKeepAlive()
    }

    /**
     * Any previous track is released first. Asset paths are copied once into the cache under
     * flutter_assets/ and reused while that file exists. prepare runs synchronously on the calling
     * thread. Any exception is logged and swallowed, and musicPlaying stays false in that case.
     */
    fun playMusic(path: String) {
        try {
            stopMusic()
            val uri = if (path.startsWith("assets/")) {
                // asset 资源先复制到缓存文件再打开
                val relativePath = "flutter_assets/$path"
                val cacheFile = File(context.cacheDir, relativePath)
                if (!cacheFile.exists()) {
                    cacheFile.parentFile?.mkdirs()
                    context.assets.open(relativePath).use { input ->
                        FileOutputStream(cacheFile).use { output ->
                            input.copyTo(output)
                        }
                    }
                }
                Uri.fromFile(cacheFile)
            } else {
                Uri.fromFile(File(path))
            }

            mediaPlayer = MediaPlayer()
            mediaPlayer?.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                setDataSource(context, uri)
                prepare()
                // Starts at full volume; musicVolume and mixBalance apply only on the next
                // updateParams that carries them.
                setVolume(1f, 1f)
                start()
                // Reports completion and then releases the player; the service is not stopped from
                // here.
                setOnCompletionListener {
                    DbgLog.write(context, "MUSIC 播完（onCompletion）→ 将 musicPlaying=false")
                    Log.i("NordezaEngine", "music completed")
                    eventSink?.success(mapOf("type" to "musicComplete"))
                    stopMusic()
                }
            }
            // Set only after start succeeded.
            musicPlaying = true
            DbgLog.write(context, "MUSIC 开始播放 path=${path.takeLast(40)}")
            startPlaybackService()
        } catch (e: Exception) {
            Log.e("NordezaEngine", "playMusic: ${e.message}")
            // A player that failed to prepare or start is released here, since stopMusic's stop()
            // would throw on it before release().
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }

    /**
     * Leaves musicPlaying unchanged, so the service stays up while paused.
     */
    fun pauseMusic() {
        mediaPlayer?.pause()
    }

    fun resumeMusic() {
        // Resets the volume to full, overriding any volume or balance set earlier.
        mediaPlayer?.setVolume(1f, 1f)
        mediaPlayer?.start()
    }

    /**
     * The flag is cleared first and the reference is dropped even if stop or release throws.
     */
    private fun stopMusic() {
        musicPlaying = false
        try {
            mediaPlayer?.apply {
                stop()
                release()
            }
        } catch (e: Exception) {
        }
        mediaPlayer = null
    }

    /**
     * Position in milliseconds; does nothing when no player exists.
     */
    fun seekMusic(ms: Int) {
        mediaPlayer?.seekTo(ms)
    }

    /**
     * A streaming 16-bit stereo track at SAMPLE_RATE; bufferSize is in bytes and also sets the
     * render block size.
     */
    private fun buildAudioTrack(bufferSize: Int): AudioTrack {
        return AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()
            )
            .setBufferSizeInBytes(bufferSize)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
    }

    // === 脑波双耳节拍（16 位 PCM，独立渲染线程）===
    fun startNordeza() {
        if (nordezaRunning) return
        fadingOut = false

        nordezaRunning = true
        ensureAudioFocus()
        focusVolumeScale = 1.0f

        renderFrame = 0
        isoFrameCount = 0
        phaseL = 0.0
        phaseR = 0.0
        isoPhaseL = 0.0
        isoPhaseR = 0.0
        rngState = 42L
        pinkB0 = 0f; pinkB1 = 0f; pinkB2 = 0f; pinkB3 = 0f; pinkB4 = 0f; pinkB5 = 0f
        brownPrev = 0f

        val minBuf = AudioTrack.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // At least 4096 bytes, which is 1024 stereo frames or about 23 ms per block.
        val bufSize = maxOf(minBuf, 4096)
        val t = buildAudioTrack(bufSize)
        nordezaTrack = t

        // Creates the track on the caller's thread, then writes to it on the render thread.
        nordezaThread = thread(name = "nordeza-render") {
            // 重建音轨时必须同步 nordezaTrack = t2，
            // 否则 stopNordeza 会仍指向已 release 的旧 AudioTrack。
            var t2 = t
            try {
                t2.play()
                // 每帧 2 声道 × 2 字节
                val bufFrames = bufSize / 4
                val bufBytes = bufFrames * 4
                val channels = 2
                val samplesPerWrite = bufFrames * channels
                // Direct buffer in native byte order, the layout AudioTrack expects for 16-bit PCM
                // from a ByteBuffer.
                val shortBuffer = ByteBuffer
                    .allocateDirect(bufBytes)
                    .order(ByteOrder.nativeOrder())
                val stereo = FloatArray(samplesPerWrite)

                // Rebuild counter, shared by write failures and the stall watchdog; it resets once
                // the head moves again.
                var restartCount = 0
                var lastHead = -1
                var samePosCount = 0

                // 主循环：渲染一块写一块；写失败或 AudioTrack 卡死时重建音轨继续。
                while (nordezaRunning && !Thread.interrupted()) {
                    generateBlock(stereo, bufFrames)
                    shortBuffer.rewind()
                    for (i in 0 until samplesPerWrite) {
                        // Full scale maps to 32767; coerceIn guards against any value outside the
                        // short range.
                        val v = (stereo[i] * Short.MAX_VALUE).toInt()
                            .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                        shortBuffer.putShort(v.toShort())
                    }
                    shortBuffer.rewind()
                    // 只写 bufBytes 个字节
                    var written = -1
                    // A blocking write returns only when the block is queued, so the loop is paced
                    // by playback. A thrown exception leaves written at -1 and counts as a
                    // failure.
                    try { written = t2.write(shortBuffer, bufBytes, AudioTrack.WRITE_BLOCKING) } catch (_: Throwable) {}
                    if (written < 0) {
                        restartCount++
                        Log.e("NordezaEngine", "AudioTrack.write 失败 code=$written，重建音轨（第${restartCount}次）")
                        // The sixth consecutive failure ends the thread.
                        if (restartCount > 5) { Log.e("NordezaEngine", "重建超过5次仍失败，放弃本轮回放"); break }
                        try { t2.stop() } catch (_: Throwable) {}
                        try { t2.release() } catch (_: Throwable) {}
                        Thread.sleep(120)
                        // Rechecked after the sleep so a stop during the pause is not followed by
                        // a new track.
                        if (!nordezaRunning) break
                        // Publishing the new track lets stopNordeza release it.
                        t2 = buildAudioTrack(bufSize); nordezaTrack = t2
                        try { t2.play() } catch (err: Throwable) { Log.e("NordezaEngine", "重建后 play 失败: ${err.message}"); break }
                        lastHead = -1; samePosCount = 0
                        continue
                    }
                    // AudioTrack 静默卡死看门狗：playbackHeadPosition 连续 40 次不动 = 卡死，重建音轨
                    val head = try { t2.playbackHeadPosition } catch (_: Throwable) { -1 }
                    if (head > 0) {
                        if (head == lastHead) {
                            samePosCount++
                            if (samePosCount >= 40) {
                                Log.e("NordezaEngine", "playbackHeadPosition 停滞 $samePosCount 次，判定卡死，重建音轨")
                                if (restartCount < 5) {
                                    restartCount++
                                    try { t2.pause(); t2.flush(); t2.stop(); t2.release() } catch (_: Throwable) {}
                                    Thread.sleep(120)
                                    if (!nordezaRunning) break
                                    t2 = buildAudioTrack(bufSize); nordezaTrack = t2
                                    try { t2.play() } catch (_: Throwable) { break }
                                    lastHead = -1; samePosCount = 0
                                } else { break }
                            }
                        } else {
                            lastHead = head
                            samePosCount = 0
                            // 播放头恢复前进后清零重建计数
                            if (restartCount > 0) restartCount = 0
                        }
                    }
                }
            } catch (e: Exception) {
                if (nordezaRunning) Log.e("NordezaEngine", "Render: ${e.message}")
            } finally {
                try { t2.stop() } catch (_: Exception) {}
                try { t2.release() } catch (_: Exception) {}
                // Clears the field only if no newer track was published meanwhile.
                if (nordezaTrack === t2) nordezaTrack = null
            }
        }
    }

    /**
     * The flag is cleared first so the loop exits. The thread and track are swapped out before
     * release, so later reads see null. join waits at most 300 ms and then returns either way.
     */
    fun stopNordeza() {
        nordezaRunning = false
        fadingOut = false
        releaseAudioFocusIfIdle()

        // 先快照再清引用：保证之后读到的要么是 null（已清）要么是已 release 的 track。
        val th = nordezaThread
        nordezaThread = null
        val tt = nordezaTrack
        nordezaTrack = null

        if (tt != null) {
            try { tt.pause(); tt.flush(); tt.stop(); tt.release() } catch (_: Exception) {}
        }
        th?.interrupt()
        th?.join(300)
    }

    /**
     * Stops everything and detaches the event sink.
     */
    fun dispose() {
        stopAll()
        eventSink = null
    }

    /**
     * Does not touch binauralEnabled; rendering uses whatever flags are current.
     */
    fun startAll() {
        isPlaying = true
        startNordeza()
        startPlaybackService()
    }

    /**
     * 只停音乐、保留脑波继续播。
     * 不像 [stopAll] 那样把 binaural 置 false 连带停脑波。
     */
    fun stopMusicOnly(): Boolean {
        DbgLog.write(context, "MUSIC_ONLY_STOP 请求（只停音乐，保留脑波）binauralEnabled=$binauralEnabled")
        stopMusic()
        // 仍有音源(脑波)在放才保留服务，否则排队停止 service
        val stillPlaying = shouldKeepAlive()
        DbgLog.write(context, "MUSIC_ONLY_STOP 完成 stillPlaying=$stillPlaying (binauralEnabled=$binauralEnabled nordezaRunning=$nordezaRunning)")
        if (stillPlaying) {
            startPlaybackService()
        } else {
            stopPlaybackService()
        }
        return stillPlaying
    }

    /**
     * Clears the flags before stopping, so focus is released and the service stop is not refused.
     * Removing the fade callbacks keeps a pending fade from calling stopAll again.
     */
    fun stopAll() {
        DbgLog.write(context, "STOP_ALL 请求 binauralEnabled=$binauralEnabled musicPlaying=$musicPlaying\n" + Log.getStackTraceString(Throwable()))
        isPlaying = false
        binauralEnabled = false
        fadingOut = false
        stopMusic()
        stopNordeza()
        fadeHandler.removeCallbacksAndMessages(null)
        stopPlaybackService()
    }

    /**
     * Based on binauralEnabled and musicPlaying, not on nordezaRunning, so an enabled but paused
     * binaural session still counts.
     */
    private fun shouldKeepAlive(): Boolean {
        return binauralEnabled || musicPlaying
    }

    /**
     * Refused while a source is active. Otherwise the stop is queued 6 s ahead, and each new call
     * restarts that window.
     */
    private fun stopPlaybackService() {
        if (shouldKeepAlive()) {
            DbgLog.write(context, "STOP_SERVICE 被拒绝（还有音源在放）")
            return
        }

        DbgLog.write(context, "STOP_SERVICE 排队（6秒后执行，可被取消）")
        stopServiceHandler.removeCallbacks(stopServiceRunnable)
        stopServiceHandler.postDelayed(stopServiceRunnable, 6000L)
    }
}
