package com.peldenia.music.playback

/**
 * preGain is 10^(-headroomDb/20); bypassed configurations use unity gain and width.
 */
internal data class AudioEffectsConfiguration(
    /** Normalized [b0, b1, b2, a1, a2] for each equalizer band. */
    val filters: List<DoubleArray>,
    /** Fixed attenuation derived from the headroom in [headroomDb]. */
    val preGain: Double,
    /** Stereo width scale; 1.0 leaves the image unchanged. */
    val width: Double,
    val bypassed: Boolean,
    val headroomDb: Double,
    val impulseNormBound: Double,
)
