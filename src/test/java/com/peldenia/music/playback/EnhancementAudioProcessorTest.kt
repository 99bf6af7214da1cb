/*
 * Drives EnhancementAudioProcessor directly with a synthetic 16-bit stereo PCM buffer at 22,050
 * Hz, sending each settings change through the application's audioEffectsStore. The process helper
 * updates the store, flushes, queues the buffer and copies out whatever the processor produced. A
 * separate test checks that prepareAudioEffects builds ten filters for every preset at several
 * sample rates. The processor is configured once per test instance and owns work in a scope that
 * tearDown cancels.
 */
package com.peldenia.music.playback

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import com.peldenia.music.MusicApplication
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EnhancementAudioProcessorTest {
    private val store = (RuntimeEnvironment.getApplication() as MusicApplication).audioEffectsStore
    /**
     * Given to the processor; cancelled after each test so nothing it launched outlives the test.
     */
    private val scope = CoroutineScope(Job())
    private val processor = EnhancementAudioProcessor(store, scope).apply {
        configure(AudioProcessor.AudioFormat(22_050, 2, C.ENCODING_PCM_16BIT))
    }

    @After
    fun tearDown() = scope.cancel()

    /** A quarter second of a 100 Hz tone, slightly different on each channel. */
    private val pcm: ByteArray = ByteBuffer.allocate(22_050 / 4 * 4).order(ByteOrder.nativeOrder()).apply {
        repeat(22_050 / 4) { frame ->
            val value = sin(2 * PI * 100 * frame / 22_050)
            // The left channel peaks at 12,000 and the right at 8,000, both within Short range, so
            // the toShort conversion never wraps.
            putShort((value * 12_000).toInt().toShort())
            putShort((value * 8_000).toInt().toShort())
        }
    }.array()

    /** Settings reach the processor from the store; a flush prepares them at once. */
    private fun process(settings: AudioEffectsSettings): ByteArray {
        store.update(settings)
        processor.flush(AudioProcessor.StreamMetadata.DEFAULT)
        processor.queueInput(ByteBuffer.wrap(pcm).order(ByteOrder.nativeOrder()))
        // Copies the bytes remaining in the output buffer into a new array.
        val output = processor.output
        return ByteArray(output.remaining()).also(output::get)
    }

    @Test
    fun presetChangesPcmAndEffectsOffPassItThrough() {
        // With effects disabled, the output is byte-for-byte the same as the input.
        assertEquals(pcm.toList(), process(AudioEffectsSettings(enabled = false, preset = AudioEffectsPreset.Bass)).toList())

        val enhanced = process(AudioEffectsSettings(enabled = true, preset = AudioEffectsPreset.Bass, spatial = true))
        // With effects enabled, the output keeps the input's length but its samples change.
        assertEquals(pcm.size, enhanced.size)
        assertNotEquals(pcm.toList(), enhanced.toList())
        // The store's response reports the sample rate given to configure and the preset that was
        // applied.
        assertEquals(22_050, store.response.value?.sampleRate)
        assertEquals(AudioEffectsPreset.Bass, store.response.value?.settings?.preset)
    }

    @Test
    fun everyPresetIsStableAtCommonRates() {
        for (preset in AudioEffectsPreset.entries) for (rate in listOf(8_000, 22_050, 44_100, 48_000)) {
            // All ten custom bands are boosted by 6 dB; each preset at each of the four rates must
            // still give ten filters.
            val settings = AudioEffectsSettings(enabled = true, preset = preset, customBandsDb = List(10) { 6f })
            assertEquals(10, prepareAudioEffects(settings, rate, 2).configuration.filters.size)
        }
    }
}
