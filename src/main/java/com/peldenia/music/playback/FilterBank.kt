/*
 * Applies a pre-gain and a chain of 10 biquads to each channel, then stereo width adjustment.
 * configure with null resets gain and width to 1.0 and bypasses the filters.
 */
package com.peldenia.music.playback

import kotlin.ranges.coerceIn

internal class FilterBank(channelCount: Int) {
    private val filters = Array(channelCount) { Array(10) { Biquad() } }
    private var preGain = 1.0
    private var width = 1.0

    var bypassed = true
        private set

    fun configure(configuration: AudioEffectsConfiguration?) {
        preGain = configuration?.preGain ?: 1.0
        width = configuration?.width ?: 1.0
        bypassed = configuration?.bypassed ?: true
        filters.indices.forEach { channel -> repeat(10) { index ->
            filters[channel][index].configure(configuration?.filters?.get(index))
        } }
    }

    fun process(input: DoubleArray, output: DoubleArray) {
        filters.indices.forEach { channel ->
            var value = input[channel].takeIf(Double::isFinite)?.coerceIn(-1.0, 1.0) ?: 0.0
            if (!bypassed) {
                value *= preGain
                repeat(10) { filterIndex ->
                    value = filters[channel][filterIndex].process(value)
                }
            }
            output[channel] = value
        }
        // Stereo width via mid/side scaling.
        if (filters.size == 2 && width != 1.0) {
            // Width runs even when bypassed. Example: L = 0.5, R = 0.1, width 2 gives mid 0.3 and
            // side 0.4, so the output is L = 0.7, R = -0.1.
            val mid = (output[0] + output[1]) * 0.5
            val side = (output[0] - output[1]) * 0.5 * width
            output[0] = mid + side
            output[1] = mid - side
        }
    }
}
