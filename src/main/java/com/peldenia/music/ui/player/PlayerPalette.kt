package com.peldenia.music.ui.player

import androidx.compose.ui.graphics.Color

/**
 * The colour set for one player look.
 */
internal data class PlayerPalette(
    val background: Color,
    val surface: Color,
    val accent: Color,
    val onAccent: Color,
    val ambientAlpha: Float
)
