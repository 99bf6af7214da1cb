/*
 * A Media3 audio processor that passes 16-bit or float PCM through an effects DSP one frame at a
 * time. A coroutine rebuilds the prepared effects whenever the settings or the flushed format
 * change. The audio thread adopts the result in queueInput only if it still matches both. onFlush
 * prepares effects synchronously, so processing can start before the coroutine catches up. onReset
 * clears all per-stream state.
 */
package com.peldenia.music.playback

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

@Suppress("DEPRECATION")
class EnhancementAudioProcessor(
    private val store: AudioEffectsStore,
    scope: CoroutineScope,
    preparationDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : BaseAudioProcessor() {
    private data class ProcessingFormat(
        val sampleRate: Int,
        val channels: Int,
        val generation: Long,
    )

    private data class PreparedSnapshot(
        val format: ProcessingFormat,
        val effects: PreparedAudioEffects,
    )

    private val processingFormat = MutableStateFlow<ProcessingFormat?>(null)
    @Volatile
    private var preparedSnapshot: PreparedSnapshot? = null
    /**
     * Bumped on every flush so that two flushes with the same sample rate and channel count still
     * give unequal ProcessingFormat values. A snapshot prepared before a flush then fails the
     * equality check and is discarded.
     */
    private var generation = 0L
    private var dsp: AudioEffectsDsp? = null
    private var inputFrame = DoubleArray(0)
    private var outputFrame = DoubleArray(0)

    init {
        // Prepares effects off the audio thread; a snapshot is only published if it still matches the current format and settings.
        scope.launch(preparationDispatcher) {
            combine(store.settings, processingFormat) { settings, format ->
                format?.let { PreparedSnapshot(it, prepareAudioEffects(settings, it.sampleRate, it.channels)) }
            }.collect { snapshot ->
                ensureActive()
                if (snapshot != null && snapshot.format == processingFormat.value &&
                    snapshot.effects.settings == store.settings.value
                ) {
                    preparedSnapshot = snapshot
                    store.reportResponse(snapshot.effects)
                }
            }
        }
    }

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat =
        if (inputAudioFormat.encoding == C.ENCODING_PCM_16BIT ||
            inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT
        ) {
            inputAudioFormat
        } else {
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }

    override fun onFlush(streamMetadata: AudioProcessor.StreamMetadata) {
        generation++
        val format = ProcessingFormat(inputAudioFormat.sampleRate, inputAudioFormat.channelCount, generation)
        val prepared = prepareAudioEffects(store.settings.value, format.sampleRate, format.channels)
        dsp = AudioEffectsDsp(inputAudioFormat.sampleRate, inputAudioFormat.channelCount).also {
            it.setPreparedSettings(prepared)
            it.reset()
        }
        inputFrame = DoubleArray(inputAudioFormat.channelCount)
        outputFrame = DoubleArray(inputAudioFormat.channelCount)
        preparedSnapshot = PreparedSnapshot(format, prepared)
        store.reportResponse(prepared)
        // Keeps the output buffer at full capacity but leaves it empty, so nothing is emitted
        // until queueInput fills it.
        replaceOutputBuffer(MAX_OUTPUT_BYTES).flip()
        // This is set last, after the synchronous snapshot exists, so the background preparation
        // sees the new generation.
        processingFormat.value = format
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        // queueInput needs onFlush to have run since the last onReset, because onReset sets dsp to
        // null.
        val dsp = checkNotNull(dsp)
        // A background snapshot is applied only if it was built for the current generation and the
        // current settings, so stale coefficients are never loaded.
        preparedSnapshot?.takeIf { it.format == processingFormat.value && it.effects.settings == store.settings.value }
            ?.let { dsp.setPreparedSettings(it.effects) }
        val isFloat = inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT
        val sampleBytes = if (isFloat) Float.SIZE_BYTES else Short.SIZE_BYTES
        // Whole frames only, capped at the output buffer size.
        val readableBytes = (minOf(inputBuffer.remaining(), MAX_OUTPUT_BYTES) /
            (inputAudioFormat.channelCount * sampleBytes)) * inputAudioFormat.channelCount * sampleBytes
        // Example: for stereo 16-bit audio a frame is 2 × 2 = 4 bytes, so 10 remaining bytes give
        // 8 readable bytes. The 2 leftover bytes stay in inputBuffer for the next call.
        val output = replaceOutputBuffer(readableBytes)
        val originalLimit = inputBuffer.limit()
        // Narrowing the limit makes both the frame loop and the bypass put stop at readableBytes.
        // The original limit is restored afterwards so the caller sees the unread bytes.
        inputBuffer.limit(inputBuffer.position() + readableBytes)
        while (inputBuffer.hasRemaining()) {
            // When bypassed, the rest of the bytes are copied unchanged in one bulk put, with no
            // conversion to doubles and back.
            if (dsp.isBypassed()) {
                output.put(inputBuffer)
                break
            }
            repeat(inputFrame.size) {
                // Shorts are scaled into [-1, 1): -32768 maps to -1.0 and 16384 maps to 0.5.
                inputFrame[it] = if (isFloat) inputBuffer.float.toDouble() else inputBuffer.short / 32768.0
            }
            dsp.processFrame(inputFrame, outputFrame)
            repeat(outputFrame.size) {
                if (isFloat) {
                    output.putFloat(outputFrame[it].toFloat())
                } else {
                    // Scaling back can overflow. For example, 1.0 × 32768 = 32768, which is
                    // clamped to 32767 so it does not wrap to a negative short.
                    output.putShort((outputFrame[it] * 32768.0).roundToInt().coerceIn(-32768, 32767).toShort())
                }
            }
        }
        inputBuffer.limit(originalLimit)
        output.flip()
    }

    override fun onReset() {
        processingFormat.value = null
        preparedSnapshot = null
        dsp = null
        inputFrame = DoubleArray(0)
        outputFrame = DoubleArray(0)
    }

    private companion object { const val MAX_OUTPUT_BYTES = 256 * 1024 }
}
