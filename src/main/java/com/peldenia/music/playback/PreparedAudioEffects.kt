package com.peldenia.music.playback

/** Audio effect settings and configuration together with the sample rate and channel count they apply to. */
internal data class PreparedAudioEffects(
    val settings: AudioEffectsSettings,
    val sampleRate: Int,
    val channelCount: Int,
    val configuration: AudioEffectsConfiguration,
)
