/*
 * Snapshot of the applied effect settings, with the sample rate and headroom reported for them.
 */
package com.peldenia.music.playback

data class AudioEffectsResponse(
    val settings: AudioEffectsSettings,
    val sampleRate: Int,
    val headroomDb: Double,
)
