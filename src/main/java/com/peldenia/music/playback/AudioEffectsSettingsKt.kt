/*
 * Center frequencies in hertz for the ten equalizer bands, doubling per band.
 */
@file:JvmName("AudioEffectsSettingsKt")

package com.peldenia.music.playback

val audioEffectsFrequencies = listOf(
    31.25, 62.5, 125.0, 250.0, 500.0,
    1_000.0, 2_000.0, 4_000.0, 8_000.0, 16_000.0,
)
