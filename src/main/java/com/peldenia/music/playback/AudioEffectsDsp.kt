/*
 * Applies a ten-band equalizer and optional stereo widening to audio one frame at a time, and
 * cross-fades when the settings change. prepareAudioEffects sanitizes the settings, and
 * audioEffectsConfiguration turns them into normalized biquad coefficients and a fixed pre-gain.
 * AudioEffectsDsp keeps the newest preparation as requested. On the next processFrame it loads
 * that preparation into the idle one of its two FilterBank instances and fades to it over about 40
 * ms. Settings may be set at any time, but they only take effect inside processFrame.
 */
package com.peldenia.music.playback

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

internal class AudioEffectsDsp(
    private val sampleRate: Int,
    private val channelCount: Int,
) {
    /**
     * Double buffer: currentBank is the audible bank, and 1 - currentBank is the bank that
     * receives the next configuration.
     */
    private val banks = Array(2) { FilterBank(channelCount) }
    private var currentBank = 0
    /**
     * requested is the newest accepted preparation and adopted is the one last applied; a pending
     * change is detected by identity (!==), not by equality.
     */
    private var requested: PreparedAudioEffects? = null
    private var adopted: PreparedAudioEffects? = null
    private var transition = false
    private var transitionFrames = 0
    /**
     * Fade length in frames, e.g. 1920 at 48000 Hz; it is at least 1 so that very low sample rates
     * still finish a fade.
     */
    private val fadeFrames = maxOf(1, (sampleRate * 0.040).toInt())
    /**
     * Per-channel outputs of the current and incoming banks, reused on every frame instead of
     * being allocated.
     */
    private val previous = DoubleArray(channelCount)
    private val next = DoubleArray(channelCount)

    init {
        require(sampleRate > 0 && channelCount > 0)
    }

    fun setSettings(settings: AudioEffectsSettings) {
        // Compares against the stored sanitized settings; an equal request skips the coefficient
        // and impulse-response work.
        if (settings == requested?.settings) return
        setPreparedSettings(prepareAudioEffects(settings, sampleRate, channelCount))
    }

    fun setPreparedSettings(prepared: PreparedAudioEffects): Boolean {
        // A preparation built for a different rate or channel count is refused with false and
        // leaves all state unchanged.
        if (prepared.sampleRate != sampleRate || prepared.channelCount != channelCount) return false
        // Keeping the existing object for equal settings keeps adopted === requested, so no new
        // fade starts.
        if (prepared.settings != requested?.settings) requested = prepared
        // Going from a bypassed bank to a bypassed configuration needs no fade, so it is adopted
        // at once.
        if (
            !transition &&
            banks[currentBank].bypassed &&
            prepared.configuration.bypassed
        ) {
            adopted = requested
        }
        return true
    }

    fun reset() {
        banks[0].configure(null)
        banks[1].configure(null)
        currentBank = 0
        // Only a bypassed request is adopted directly; otherwise adopted becomes null, so the next
        // processFrame reloads requested through the pending-change path.
        adopted = requested?.configuration?.takeIf { it.bypassed }?.let { requested }
        transition = false
        transitionFrames = 0
    }

    fun isBypassed(): Boolean =
        !transition && adopted === requested && banks[currentBank].bypassed

    fun processFrame(input: DoubleArray, output: DoubleArray) {
        // Changes are picked up only between fades; a request made during a fade applies on the
        // first frame after that fade ends.
        if (!transition && adopted !== requested) {
            val configuration = requested?.configuration
            if (
                banks[currentBank].bypassed &&
                (configuration == null || configuration.bypassed)
            ) {
                adopted = requested
            } else {
                // The idle bank gets the new coefficients, and the fade starts at frame 0.
                banks[1 - currentBank].configure(configuration)
                adopted = requested
                transition = true
                transitionFrames = 0
            }
        }
        // Pass-through copies only the first channelCount samples.
        if (isBypassed()) {
            input.copyInto(output, endIndex = channelCount)
            return
        }

        // The current bank's output is both the steady-state result and the starting point of a
        // fade.
        banks[currentBank].process(input, previous)
        if (!transition) {
            previous.copyInto(output, endIndex = channelCount)
            return
        }

        // Cross-fade from the current bank to the other one along a smoothstep curve.
        banks[1 - currentBank].process(input, next)
        // progress runs from 1/fadeFrames to 1, so the last frame is entirely the new bank;
        // progress 0.25 gives eased 0.15625, and 0.5 gives 0.5.
        val progress = (transitionFrames + 1).toDouble() / fadeFrames
        val eased = progress * progress * (3 - 2 * progress)
        for (channel in 0 until channelCount) {
            output[channel] = previous[channel] + (next[channel] - previous[channel]) * eased
        }
        transitionFrames += 1
        // After the swap the old bank stays configured until the next change overwrites it.
        if (transitionFrames >= fadeFrames) {
            currentBank = 1 - currentBank
            transition = false
        }
    }
}

internal fun prepareAudioEffects(
    settings: AudioEffectsSettings,
    sampleRate: Int,
    channelCount: Int,
): PreparedAudioEffects {
    // setPreparedSettings later checks the sample rate and channel count stored here against the
    // processor's own.
    val sanitized = settings.sanitized()
    return PreparedAudioEffects(
        settings = sanitized,
        sampleRate = sampleRate,
        channelCount = channelCount,
        configuration = audioEffectsConfiguration(sanitized, sampleRate, channelCount),
    )
}

/**
 * Selects a fixed pre-gain from the summed absolute impulse response of the
 * cascaded bands plus a bound on the remaining tail, scaled by the spatial
 * widening. Passthrough settings skip this and use unity gain with zero
 * headroom.
 */
internal fun audioEffectsConfiguration(
    settings: AudioEffectsSettings,
    sampleRate: Int,
    channelCount: Int,
): AudioEffectsConfiguration {
    require(sampleRate > 0 && channelCount > 0)
    val sanitizedSettings = settings.sanitized()
    val filters = sanitizedSettings.bandGainsDb().mapIndexed { index, gain ->
        if (audioEffectsFrequencies[index] >= sampleRate * 0.45 || !sanitizedSettings.enabled) {
            identityCoefficients()
        } else {
            biquadCoefficients(
                type = index,
                frequency = audioEffectsFrequencies[index],
                gainDb = gain.toDouble(),
                sampleRate = sampleRate,
            )
        }
    }

    val spatialScale =
        if (
            sanitizedSettings.enabled &&
            sanitizedSettings.spatial &&
            channelCount == 2
        ) {
            // Widening applies only to enabled, spatial, two-channel audio; strength 5 gives a
            // width of 1.5.
            1 + sanitizedSettings.strength * 0.1
        } else {
            1.0
        }
    val isEffectivelyIdentity = filters.all {
        it[0] == 1.0 && it[1] == 0.0 && it[2] == 0.0
    } && spatialScale == 1.0
    if (isEffectivelyIdentity) {
        return AudioEffectsConfiguration(
            filters = filters,
            preGain = 1.0,
            width = spatialScale,
            bypassed = true,
            headroomDb = 0.0,
            impulseNormBound = 1.0,
        )
    }

    // Exactly ten stages are built, matching filter indices 0 to 9.
    val responses = Array(10) { index ->
        Biquad().apply { configure(filters[index]) }
    }
    // The sum of absolute impulse samples over at least 4096 samples, or half a second, bounds the
    // cascade's peak gain for input within ±1.
    val impulseLength = maxOf(4096, sampleRate / 2)
    var impulseNorm = 0.0
    repeat(impulseLength) { sample ->
        var value = if (sample == 0) 1.0 else 0.0
        for (stage in responses.indices) {
            value = responses[stage].process(value)
        }
        impulseNorm += abs(value)
    }

    var absoluteTailBound = 0.0
    var upstreamPeak = 1.0
    // Walking from the last stage back, each stage's tailNormBound() is weighted by upstreamPeak,
    // the product of (first impulse sample + tailNormBound()) over the stages after it.
    for (stage in responses.indices.reversed()) {
        absoluteTailBound += responses[stage].tailNormBound() * upstreamPeak
        val response = Biquad().apply { configure(filters[stage]) }
        val impulsePeak = abs(response.process(1.0))
        upstreamPeak *= impulsePeak + response.tailNormBound()
    }

    // The bound never goes below 1, so the pre-gain never amplifies.
    val impulseBound =
        max(1.0, impulseNorm + absoluteTailBound) * spatialScale
    // A bound of 2 gives about 6.12 dB of headroom and a preGain of about 0.494; a bound of 1
    // still leaves 0.1 dB, a preGain of about 0.989.
    val fixedHeadroomDb = 20 * log10(impulseBound) + 0.10
    return AudioEffectsConfiguration(
        filters = filters,
        preGain = 10.0.pow(-fixedHeadroomDb / 20.0),
        width = spatialScale,
        bypassed = false,
        headroomDb = fixedHeadroomDb,
        impulseNormBound = impulseBound,
    )
}

private fun identityCoefficients(): DoubleArray = doubleArrayOf(1.0, 0.0, 0.0, 0.0, 0.0)

private fun biquadCoefficients(
    type: Int,
    frequency: Double,
    gainDb: Double,
    sampleRate: Int,
): DoubleArray {
    // A flat gain yields identity coefficients, so the bypass test in audioEffectsConfiguration
    // recognizes the band.
    if (abs(gainDb) < 0.000_000_000_001) return identityCoefficients()
    val omega = 2.0 * PI * frequency / sampleRate
    val cosine = cos(omega)
    // A is the square root of the linear gain; +6 dB gives about 1.413.
    val amplitude = 10.0.pow(gainDb / 40.0)
    // Index 0 uses the low-shelf form and index 9 the high-shelf form, with the smaller alpha
    // divisor; the other indices are peaking filters.
    val slope = if (type == 0 || type == 9) sqrt(2.0) else sqrt(2.0) * 2.0
    val alpha = sin(omega) / slope
    val beta = 2.0 * sqrt(amplitude) * alpha

    val b0: Double
    val b1: Double
    val b2: Double
    val a0: Double
    val a1: Double
    val a2: Double
    when (type) {
        0 -> {
            val plus = amplitude + 1.0
            val minus = amplitude - 1.0
            b0 = amplitude * (plus - minus * cosine + beta)
            b1 = 2.0 * amplitude * (minus - plus * cosine)
            b2 = amplitude * (plus - minus * cosine - beta)
            a0 = plus + minus * cosine + beta
            a1 = -2.0 * (minus + plus * cosine)
            a2 = plus + minus * cosine - beta
        }
        9 -> {
            val plus = amplitude + 1.0
            val minus = amplitude - 1.0
            b0 = amplitude * (plus + minus * cosine + beta)
            b1 = -2.0 * amplitude * (minus + plus * cosine)
            b2 = amplitude * (plus + minus * cosine - beta)
            a0 = plus - minus * cosine + beta
            a1 = 2.0 * (minus - plus * cosine)
            a2 = plus - minus * cosine - beta
        }
        else -> {
            b0 = 1.0 + alpha * amplitude
            b1 = -2.0 * cosine
            b2 = 1.0 - alpha * amplitude
            a0 = 1.0 + alpha / amplitude
            a1 = -2.0 * cosine
            a2 = 1.0 - alpha / amplitude
        }
    }
    // Dividing by a0 yields the [b0, b1, b2, a1, a2] layout.
    val filter = doubleArrayOf(b0 / a0, b1 / a0, b2 / a0, a1 / a0, a2 / a0)
    require(filter.all { it.isFinite() })
    // These three checks keep both poles inside the unit circle; a failure throws
    // IllegalArgumentException and aborts the whole preparation.
    require(abs(filter[4]) < 1.0)
    require(1.0 + filter[3] + filter[4] > 0.0)
    require(1.0 - filter[3] + filter[4] > 0.0)
    return filter
}
