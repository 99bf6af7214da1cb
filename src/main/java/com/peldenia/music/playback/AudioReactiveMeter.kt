/*
 * Turns PCM buffers into 18 smoothed bar levels for a visualizer and publishes them through a
 * state flow. accept() throttles to one publish per 32 ms and decimates the buffer into absolute
 * sample values. It then runs a Hann-windowed single-bin Fourier sum per bar and eases each bar
 * toward its target. configure() selects float or 16-bit decoding, and 16-bit is the default.
 */
package com.peldenia.music.playback

import android.media.AudioFormat
import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AudioReactiveMeter {
    private const val BarCount = 18
    private val mutableLevels = MutableStateFlow(List(BarCount) { 0f })
    val levels: StateFlow<List<Float>> = mutableLevels.asStateFlow()

    private var lastPublishedAtMs = 0L

    private var encoding = AudioFormat.ENCODING_PCM_16BIT

    fun configure(encoding: Int) {
        this.encoding = encoding
    }

    fun accept(source: ByteBuffer) {
        val now = SystemClock.elapsedRealtime()
        // Empty buffers, and calls within 32 ms of the last publish, are dropped.
        if (now - lastPublishedAtMs < 32L || !source.hasRemaining()) return

        // A read-only view leaves the caller's buffer position untouched, and samples are read
        // little-endian.
        val input = source.asReadOnlyBuffer().order(ByteOrder.LITTLE_ENDIAN)
        val samples = if (encoding == AudioFormat.ENCODING_PCM_FLOAT) {
            readFloatSamples(input)
        } else {
            readPcm16Samples(input)
        }
        if (samples.isEmpty()) return

        val previous = mutableLevels.value
        // At most 512 points feed each sum. With 720 samples, bins is 512 and stride is 1, so the
        // samples past 512 are not used.
        val bins = minOf(samples.size, 512)
        val stride = (samples.size / bins).coerceAtLeast(1)
        val next = ArrayList<Float>(BarCount)

        for (bar in 0 until BarCount) {
            // Bar n reads bin n + 2, which skips bins 0 and 1.
            val targetBin = bar + 2
            var real = 0.0
            var imaginary = 0.0
            for (index in 0 until bins) {
                val sample = samples[(index * stride).coerceAtMost(samples.lastIndex)]
                // The denominator is clamped to 1 so that a single point does not divide by zero.
                val window = 0.5 - 0.5 * cos(2.0 * PI * index / (bins - 1).coerceAtLeast(1))
                val angle = 2.0 * PI * targetBin * index / bins
                val value = sample * window
                real += value * cos(angle)
                imaginary -= value * sin(angle)
            }
            val magnitude = sqrt(real * real + imaginary * imaginary) / bins
            // The gain rises linearly from 1 at bar 0 to 1 + 17/18 × 0.9 ≈ 1.85 at bar 17.
            val sculpted = ((magnitude * 5.6)
                .toFloat() * (1f + bar / BarCount.toFloat() * 0.9f))
                .coerceAtLeast(0f)
            // The square root compresses the range, and the 0.015 floor keeps every bar slightly
            // above zero.
            val target = (sqrt(sculpted) * 1.65f).coerceIn(0.015f, 1f)
            val retained = previous[bar]
            // A rise closes 74% of the gap and a fall closes 12%, so 0.2 heading to 1.0 becomes
            // 0.792.
            val response = if (target > retained) 0.74f else 0.12f
            next += retained + (target - retained) * response
        }
        mutableLevels.value = next
        lastPublishedAtMs = now
    }

    /**
     * Clears the levels but leaves the throttle timestamp and the encoding as they are.
     */
    fun reset() {
        mutableLevels.value = List(BarCount) { 0f }
    }

    private fun readPcm16Samples(input: ByteBuffer): FloatArray {
        val count = input.remaining() / 2
        if (count <= 0) return FloatArray(0)
        // Every stride-th sample is kept, so 2048 samples give stride 2 and 1024 values.
        val stride = (count / 720).coerceAtLeast(1)
        val values = FloatArray((count + stride - 1) / stride)
        var index = 0
        var sampleIndex = 0
        while (input.remaining() >= 2) {
            val sample = input.short
            if (sampleIndex % stride == 0) {
                // Maps signed 16-bit samples to a 0..1 magnitude, and -32768 maps to exactly 1.
                values[index++] = abs(sample / 32768f)
            }
            sampleIndex++
        }
        return values.copyOf(index)
    }

    private fun readFloatSamples(input: ByteBuffer): FloatArray {
        val count = input.remaining() / 4
        if (count <= 0) return FloatArray(0)
        val stride = (count / 720).coerceAtLeast(1)
        val values = FloatArray((count + stride - 1) / stride)
        var index = 0
        var sampleIndex = 0
        while (input.remaining() >= 4) {
            val sample = input.float
            if (sampleIndex % stride == 0) {
                // Float samples beyond ±1 read as 1 after abs and clamping.
                values[index++] = abs(sample).coerceIn(0f, 1f)
            }
            sampleIndex++
        }
        return values.copyOf(index)
    }
}
