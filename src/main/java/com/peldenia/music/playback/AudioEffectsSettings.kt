/*
 * Holds the user's equalizer choices and turns them into per-band gains. sanitized() clamps the
 * values before they are used or stored.
 */
package com.peldenia.music.playback

data class AudioEffectsSettings(
    val enabled: Boolean = false,
    val preset: AudioEffectsPreset = AudioEffectsPreset.Balanced,
    val strength: Float = 1f,
    val spatial: Boolean = false,
    val customBandsDb: List<Float> = List(10) { 0f },
) {
    // A non-finite strength becomes 1. Bands are padded or cut to ten, and non-finite bands become
    // 0. The rest are clamped to ±6 dB, so 9.5 becomes 6.
    fun sanitized(): AudioEffectsSettings = copy(
        strength = if (strength.isFinite()) strength.coerceIn(0f, 1f) else 1f,
        customBandsDb = List(10) { index ->
            customBandsDb.getOrNull(index)
                ?.takeIf { it.isFinite() }
                ?.coerceIn(-6f, 6f)
                ?: 0f
        },
    )

    fun bandGainsDb(): List<Float> {
        val base = when (preset) {
            AudioEffectsPreset.Custom -> customBandsDb
            else -> preset.bandsDb
        }
        // Strength scales every gain, so 0.5 turns a +4 dB band into +2 dB.
        return base.map { it * strength }
    }
}
