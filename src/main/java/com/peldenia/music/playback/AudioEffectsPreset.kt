package com.peldenia.music.playback

/**
 * Equalizer presets, one gain in dB per band of audioEffectsFrequencies. Gains stay within the
 * ±6 dB the custom bands are clamped to, where every band filter is stable.
 */
enum class AudioEffectsPreset(
    /** Stored in preferences; keep stable. */
    val id: String,
    val label: String,
    val bandsDb: List<Float>,
) {
    Balanced("balanced", "均衡", listOf(1.5f, 1f, 0.5f, 0f, -0.5f, 0f, 0.5f, 1f, 1.5f, 1.5f)),
    Bass("bass", "低音增强", listOf(5f, 4.5f, 3.5f, 2f, 0.5f, 0f, 0f, 0f, 0f, 0f)),
    Vocal("vocal", "人声", listOf(-2f, -1.5f, -1f, 0.5f, 2f, 3f, 3f, 2f, 0.5f, 0f)),
    Bright("bright", "明亮", listOf(0f, 0f, 0f, 0f, 0f, 0.5f, 1.5f, 3f, 4f, 4.5f)),
    Warm("warm", "温暖", listOf(2.5f, 2.5f, 2f, 1f, 0.5f, 0f, -0.5f, -1f, -1.5f, -2f)),

    /** Its gains come from AudioEffectsSettings.customBandsDb, so bandsDb stays flat. */
    Custom("custom", "自定义", List(10) { 0f }),
}
